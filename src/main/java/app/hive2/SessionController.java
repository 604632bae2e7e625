package app.hive2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method takes a Continuation, so from Kotlin these are suspend functions.
 */
public interface SessionController {

    SessionConfig getConfig();

    Object startSession(Continuation<? super Unit> $completion);

    Object endSession(Continuation<? super Unit> $completion);

    Object rejoinRoom(Continuation<? super Unit> $completion);
}
