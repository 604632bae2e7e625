/*
 * Adds the transport side of a call to ProducerManager. The handler is first given
 * MeetingComponents through attach. It then connects and produces over a transport with a list of
 * ICE servers, consumes and removes streams, and reacts to new-consumer requests and to a
 * closed-consumer observer.
 */
package app.call;

import transport.ConsumeOptions;
import transport.TransportOptions;

import kotlin.Pair;
import kotlin.Unit;

import io.dyte.core.network.models.IceServerData;

import java.util.List;

import app.hive2.MeetingComponents;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function0;

import webrtc.events.LocalVideoTrack;

import models.ClosedConsumer;
import models.NewConsumer;

public interface ConnectionHandler extends ProducerManager {
    void attach(MeetingComponents meetingComponents);

    /**
     * Methods that take a Continuation and return Object follow the Kotlin coroutine calling
     * convention, so they may return a suspension marker rather than finishing at once.
     */
    Object connectTransport(TransportOptions transportOptions, List<IceServerData> iceServers, Continuation<? super Unit> continuation);

    Object consumeStream(ConsumeOptions consumeOptions, Continuation<? super Unit> continuation);

    Pair<Object, LocalVideoTrack> getTransportStates();

    /**
     * The callback is a no-argument Kotlin function run for the given NewConsumer request.
     */
    void handleRequest(NewConsumer socketRequest, Function0<Unit> callback);

    Object produceStream(TransportOptions transportOptions, List<IceServerData> iceServers, Continuation<? super Unit> continuation);

    Object removeConsumer(String id, Continuation<? super Unit> continuation);

    void setObserver(ClosedConsumer socketObserver);
}
