package app.network

/** The outcome of a suspend call of ApiService: the body, or what went wrong. */
sealed class NetworkResult<out T : Any?, out E : Any?> {

    /** A 2xx reply; body is null for an empty (Void) reply. */
    data class Success<T>(val body: T) : NetworkResult<T, Nothing>()

    /** A non-2xx reply with its error body, when the server sent one that parses. */
    data class NetworkError(val body: ApiErrorBody?, val code: Int) : NetworkResult<Nothing, Nothing>()

    /** No reply: the server could not be reached or the body could not be read. */
    data class UnknownError(val error: Throwable) : NetworkResult<Nothing, Nothing>()
}
