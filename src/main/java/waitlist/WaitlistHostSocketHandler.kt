package waitlist

/** What a [app.signal.SignalHandler] dispatches to. */
class WaitlistHostSocketHandler
