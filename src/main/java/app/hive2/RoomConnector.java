package app.hive2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

public interface RoomConnector {
    void init();

    Object joinRoom(Function0<Unit> onSuccess, Function0<Unit> onFailure, Continuation<? super Unit> $completion);

    void leaveRoom();

    final class DefaultImpls {

        // Bits 0 and 1 of the mask select the default (null) for onSuccess and onFailure
        public static Object joinRoom$default(RoomConnector $this, Function0<Unit> onSuccess, Function0<Unit> onFailure, Continuation<? super Unit> $completion, int mask, Object handler) {
            // A non-null handler marks a super call, which cannot take default arguments.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: joinRoom");
            }
            // With mask 3 both callbacks become null; with mask 2 only onFailure does; with mask 0
            // both pass through unchanged.
            return $this.joinRoom((mask & 1) != 0 ? null : onSuccess, (mask & 2) != 0 ? null : onFailure, $completion);
        }
    }
}
