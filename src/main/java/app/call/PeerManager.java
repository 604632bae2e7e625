package app.call;

import transport.TransportOptions;

import base.Pair;
import base.Unit;

import io.dyte.core.network.models.IceServerData;

import java.util.List;
import java.util.Map;

import app.state.ConsumerEvent;
import app.state.ConsumerInfo;
import app.state.HiveConsumer;

import coroutines.Continuation;

import flow.EventFlow;

import webrtc.events.LocalAudioTrack;
import webrtc.events.LocalVideoTrack;
import webrtc.events.MediaTrack;

public interface PeerManager extends ProducerManager {
    Object closeConsumer(String id, Boolean flag, Continuation<? super Unit> continuation);

    Object createRecvTransport(TransportOptions transportOptions, List<IceServerData> iceServers, Continuation<? super Unit> continuation);

    Object createSendTransport(TransportOptions transportOptions, List<IceServerData> iceServers, Continuation<? super Unit> continuation);

    Map<String, String> getIceStats();

    Map<String, HiveConsumer> getPeers();

    Pair<LocalAudioTrack, LocalVideoTrack> getTransportStates();

    Object handleEvent(ConsumerInfo consumerInfo, Continuation<? super Unit> continuation);

    void init();

    Object pauseConsumer(String id, Continuation<? super Unit> continuation);

    Object produceTrack(MediaTrack track, MediaTrack otherTrack, Continuation<? super Unit> continuation);

    Object resumeConsumer(String id, Continuation<? super Unit> continuation);

    Object restartIce(MediaTrack track, Continuation<? super Unit> continuation);

    Object setupTransports(List<IceServerData> iceServers, Continuation<? super Unit> continuation);

    Object stopProducer(MediaTrack track, Continuation<? super Unit> continuation);

    EventFlow<ConsumerEvent> getConsumers();

    public final class DefaultImpls {
        /**
         * Fills defaulted arguments from mask: bit 0 (value 1) set means iceServers is passed as
         * null.
         */
        public static Object setupTransports$default(PeerManager peerManager, List iceServers, Continuation continuation, int mask, Object marker) {
            // Any non-null marker is refused with UnsupportedOperationException before mask is
            // read.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setupTransports");
            }
            if ((mask & 1) != 0) {
                iceServers = null;
            }
            return peerManager.setupTransports(iceServers, continuation);
        }

        /**
         * Here bit 1 (value 2) marks flag, the second parameter; id is never defaulted.
         */
        public static Object closeConsumer$default(PeerManager peerManager, String id, Boolean flag, Continuation continuation, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: closeConsumer");
            }
            // For example, mask 2 calls closeConsumer(id, null, continuation) with id unchanged.
            if ((mask & 2) != 0) {
                flag = null;
            }
            return peerManager.closeConsumer(id, flag, continuation);
        }
    }
}
