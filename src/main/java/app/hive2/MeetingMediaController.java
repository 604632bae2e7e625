package app.hive2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

public interface MeetingMediaController {

    boolean hasPermission(PermissionType type);

    /**
     * Reports its result through onSuccess or onFailure, besides the continuation.
     */
    Object initMedia(boolean forceAudioOnly, boolean isAudioOnly, Function0<Unit> onSuccess, Function0<Unit> onFailure, Continuation<? super Unit> $completion);
}
