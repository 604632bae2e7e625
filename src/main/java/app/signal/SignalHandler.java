/*
 * Handles single signal messages, and suspends to dispatch work to a WaitlistHostSocketHandler.
 */
package app.signal;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import waitlist.WaitlistHostSocketHandler;

import messages.SignalMessage;

public interface SignalHandler {
    void handle(SignalMessage message);

    Object dispatch(WaitlistHostSocketHandler handler, Continuation<? super Unit> continuation);
}
