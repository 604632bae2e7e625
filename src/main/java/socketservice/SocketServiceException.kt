package socketservice

/**
 * Thrown by requestResponse when the client reports a retryable error.
 */
class SocketServiceException(override val message: String) : RuntimeException(message)
