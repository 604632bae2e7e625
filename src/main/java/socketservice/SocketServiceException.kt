package socketservice

/**
 * Thrown by requestResponse when the client reports a retryable error, and by connect when the
 * connection fails.
 */
class SocketServiceException(override val message: String) : RuntimeException(message)
