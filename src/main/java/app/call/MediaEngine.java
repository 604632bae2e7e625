/*
 * Runs a block against a CallController inside a coroutine and yields a MediaResult. It may throw
 * WebRtcException or WebRtcClosedException. A process-wide default engine forwards every call to
 * an engine built by MediaEngineFactory.
 */
package app.call;

import kotlin.Unit;

import io.dyte.core.media.MediaEngineFactory;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import kotlin.jvm.functions.Function1;

import kotlin.coroutines.Continuation;

import webrtc.events.MediaResult;
import webrtc.events.WebRtcClosedException;
import webrtc.events.WebRtcException;

public interface MediaEngine {
    Object run(Function1<? super CallController, Unit> block, Continuation<? super MediaResult> continuation) throws WebRtcException, WebRtcClosedException;

    void close();

    /**
     * Singleton adapter: run and close pass straight through to the single delegate.
     */
    public static final class DefaultEngine implements MediaEngine {
        static final DefaultEngine INSTANCE = new DefaultEngine();
        /**
         * This flow has no replay and no extra buffer, and it suspends on overflow. An emit
         * therefore waits until every current subscriber takes the value, and with no subscribers
         * the value is dropped. Being static, the flow is shared by every caller of getValues.
         */
        private static final MutableSharedFlow<String> values = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);
        /**
         * The delegate is created once, when INSTANCE is initialised, and is reused for every run
         * and close.
         */
        private final MediaEngine delegate = MediaEngineFactory.create();

        private DefaultEngine() {
        }

        @Override
        public Object run(Function1<? super CallController, Unit> block, Continuation<? super MediaResult> continuation) throws WebRtcException, WebRtcClosedException {
            return delegate.run(block, continuation);
        }

        @Override
        public void close() {
            delegate.close();
        }

        public final MutableSharedFlow<String> getValues() {
            return values;
        }
    }

    /**
     * Alias for the singleton, so callers can write MediaEngine.DEFAULT.
     */
    public static final MediaEngine.DefaultEngine DEFAULT = MediaEngine.DefaultEngine.INSTANCE;
}
