/*
 * Status errors with a code and optional message. Only RetryableError exposes a public value,
 * delayMillis, while TransportRequestError keeps its cause privately.
 */
package app.transport

sealed class StatusError(private val code: Int, private val message: String?) : TransportError() {
    class TransportRequestError(code: Int, message: String?, private val cause: Exception) :
        StatusError(code, message)

    class RetryableError(code: Int, message: String?, val delayMillis: Long) :
        StatusError(code, message)

    class TransportRejectedError(code: Int, message: String?) :
        StatusError(code, message)
}
