package app.call;

import base.Unit;

import coroutines.Continuation;

/**
 * The Boolean queries deliver their answer through the continuation rather than a plain return
 * value.
 */
public interface ProducerManager {
    Object cleanupProducers(String id, Continuation<? super Unit> continuation);

    Object close(Continuation<? super Unit> continuation);

    Object isAudioEnabled(Continuation<? super Boolean> continuation);

    Object isConnected(Continuation<? super Boolean> continuation);

    Object isScreenSharing(Continuation<? super Boolean> continuation);

    Object isVideoEnabled(Continuation<? super Boolean> continuation);

    Object pause(Continuation<? super Unit> continuation);

    void reset();

    Object resume(Continuation<? super Unit> continuation);

    Object restart(Continuation<? super Unit> continuation);

    void setCodec(String codec);

    void setDeviceId(String deviceId);

    public final class DefaultImpls {
        /**
         * Bit 0 (value 1) of mask marks id as defaulted, so it is passed as null.
         */
        public static Object cleanupProducers$default(ProducerManager producerManager, String id, Continuation continuation, int mask, Object marker) {
            // A non-null marker is always refused, whatever the mask.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cleanupProducers");
            }
            if ((mask & 1) != 0) {
                id = null;
            }
            return producerManager.cleanupProducers(id, continuation);
        }
    }
}
