/*
 * Connects to, disconnects from and creates rooms, and receives the consumers that the room node
 * offers.
 */
package app.hive2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import models.NewConsumer;
import room.RoomApiListener;

public interface RoomApi {

    /**
     * Returns Object and ends with a Continuation, the Java shape of a Kotlin suspend function;
     * createRoom completes with a String.
     */
    Object connectRoom(String authToken, String roomId, Continuation<? super Unit> $completion);

    void setListener(RoomApiListener listener);

    Object disconnectRoom(String authToken, String roomId, Continuation<? super Unit> $completion);

    void setRoomId(String roomId);

    Object createRoom(String displayName, String roomName, String userId, String authToken, boolean isAudioOnly, Continuation<? super String> $completion);

    String getRoomId();

    /** A consumer the room node offers (websocket/new-consumer). */
    void onNewConsumer(NewConsumer request);
}
