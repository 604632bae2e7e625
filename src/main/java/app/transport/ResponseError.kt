/*
 * Response errors carrying a status code and optional message. ParseFailure also keeps the
 * exception that caused it.
 */
package app.transport

sealed class ResponseError(private val code: Int, private val message: String?) : TransportError() {
    class ParseFailure(code: Int, message: String?, private val cause: Exception) :
        ResponseError(code, message)

    class PlainResponseError(code: Int, message: String?) :
        ResponseError(code, message)
}
