package app.transport

/** Base of the transport's typed errors: a value handed back in ClientResult.Failure, not thrown. */
sealed class TransportError
