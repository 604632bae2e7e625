/*
 * Errors tied to a request URL, which the base class keeps privately. UrlFailure also keeps the
 * underlying exception.
 */
package app.transport

sealed class NetworkError(private val url: String) : TransportError() {
    class UrlFailure(url: String, private val cause: Exception) : NetworkError(url)
    class InvalidUrlError(url: String) : NetworkError(url)
    class TimeoutError(url: String) : NetworkError(url)
    class NotFoundError(url: String) : NetworkError(url)
    class ForbiddenError(url: String) : NetworkError(url)
}
