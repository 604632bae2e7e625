package app.call;

import base.Unit;

import io.dyte.core.media.MediaEngineFactory;

import flow.EventFlow;
import flow.EventFlows;

import functions.Function1;

import coroutines.Continuation;

import webrtc.events.MediaResult;
import webrtc.events.ParticipantController;
import webrtc.events.WebRtcClosedException;
import webrtc.events.WebRtcException;

public interface MediaEngine {
    Object run(Function1<? super ParticipantController, Unit> block, Continuation<? super MediaResult> continuation) throws WebRtcException, WebRtcClosedException;

    void close();

    /**
     * Singleton whose run and close only forward to the delegate built once by
     * MediaEngineFactory.create().
     */
    public static final class DefaultEngine implements MediaEngine {
        static final DefaultEngine INSTANCE = new DefaultEngine();
        /**
         * Static, so getValues() returns this same flow from every reference to the engine.
         */
        private static final EventFlow<String> values = EventFlows.create(0, 0, null, 7, null);
        private final MediaEngine delegate = MediaEngineFactory.create();

        private DefaultEngine() {
        }

        @Override
        public Object run(Function1<? super ParticipantController, Unit> block, Continuation<? super MediaResult> continuation) throws WebRtcException, WebRtcClosedException {
            return delegate.run(block, continuation);
        }

        @Override
        public void close() {
            delegate.close();
        }

        public final EventFlow<String> getValues() {
            return values;
        }
    }

    /**
     * Same object as DefaultEngine.INSTANCE.
     */
    public static final MediaEngine.DefaultEngine DEFAULT = MediaEngine.DefaultEngine.INSTANCE;
}
