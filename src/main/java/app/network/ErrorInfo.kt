package app.network

/**
 * POJO class to hold error related info
 */
class ErrorInfo {
    var message: String? = null
    var code: Int? = null
    private var errorBody: ApiErrorBody? = null

    val body: ApiErrorBody?
        get() = this.errorBody

    constructor()

    /**
     * Set values from the result object
     *
     * @param result NetworkResult
     */
    constructor(result: NetworkResult<*, *>) {
        if (result is NetworkResult.NetworkError) {
            val networkError = result as NetworkResult.NetworkError
            this.errorBody = networkError.body
            this.code = networkError.code
            this.message = networkError.body?.getMessage()
        }
    }

    constructor(message: String?) {
        this.message = message
    }
}
