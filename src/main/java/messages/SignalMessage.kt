package messages

/** A signalling message that a [app.signal.SignalHandler] handles. */
class SignalMessage
