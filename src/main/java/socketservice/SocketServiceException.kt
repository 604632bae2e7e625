package socketservice

/**
 * Thrown by requestResponse when the client reports a retryable error, by connect when the
 * connection fails, and by send when the message is not sent.
 */
class SocketServiceException(override val message: String) : RuntimeException(message)
