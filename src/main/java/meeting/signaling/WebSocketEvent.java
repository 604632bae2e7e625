/*
 * Names each event the client handles from the room server, mapping every constant to a path that
 * getEventPath returns. Every path starts with "websocket/". Constant names differ from their
 * paths in several places, so the path string, not the constant name, identifies the event.
 */
package meeting.signaling;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WebSocketEvent {

    /**
     * Every path is the "websocket/" prefix followed by a kebab-case event name.
     */
    WEB_SOCKET_ROOM_STATE("websocket/room-state"),
    WEB_SOCKET_ROUTER_CAPABILITY("websocket/router-capability"),
    WEB_SOCKET_CREATE_TRANSPORT("websocket/create-transport"),
    WEB_SOCKET_JOIN_ROOM("websocket/join-room"),
    WEB_SOCKET_PEER_JOINED("websocket/peer-joined"),
    /**
     * A peer leaving maps to "peer-closed", not "peer-left".
     */
    WEB_SOCKET_PEER_LEFT("websocket/peer-closed"),
    WEB_SOCKET_ACTIVE_SPEAKER("websocket/active-speaker"),
    WEB_SOCKET_NO_ACTIVE_SPEAKER("websocket/no-active-speaker"),
    /**
     * Pinning uses the verb-first path "pin-peer".
     */
    WEB_SOCKET_PEER_PINNED("websocket/pin-peer"),
    WEB_SOCKET_RECORDING_STARTED("websocket/recording-started"),
    WEB_SOCKET_RECORDING_STOPPED("websocket/recording-stopped"),
    WEB_SOCKET_WAITLIST_PEER_ADDED("websocket/waitlist-peer-added"),
    WEB_SOCKET_WAITLIST_PEER_CLOSED("websocket/waitlist-peer-closed"),
    WEB_SOCKET_WAITLIST_ACCEPTED("websocket/waitlist-accepted"),
    WEB_SOCKET_WAITLIST_REJECTED("websocket/waitlist-rejected"),
    WEB_SOCKET_SELECTED_PEERS("websocket/selected-peers"),
    /**
     * This is the path that RoomApi's onNewConsumer documents for consumers the room node offers.
     */
    WEB_SOCKET_NEW_CONSUMER("websocket/new-consumer"),
    /**
     * The consumer resume, close and pause paths put the noun first, as in "consumer-resumed".
     */
    WEB_SOCKET_RESUME_CONSUMER("websocket/consumer-resumed"),
    WEB_SOCKET_CLOSE_CONSUMER("websocket/consumer-closed"),
    WEB_SOCKET_PAUSE_CONSUMER("websocket/consumer-paused"),
    WEB_SOCKET_CONNECT_TRANSPORT("websocket/connect-transport"),
    WEB_SOCKET_PRODUCER_CONNECT("websocket/producer-connect"),
    WEB_SOCKET_PRODUCER_CLOSED("websocket/producer-closed"),
    WEB_SOCKET_PEER_MUTED("websocket/peer-muted"),
    WEB_SOCKET_PEER_UNMUTED("websocket/peer-unmuted"),
    WEB_SOCKET_MUTE_ALL_VIDEO("websocket/mute-all-video"),
    /**
     * Audio mute-all maps to the bare "mute-all", unlike video's "mute-all-video".
     */
    WEB_SOCKET_MUTE_ALL_AUDIO("websocket/mute-all"),
    WEB_SOCKET_DISABLE_VIDEO("websocket/disable-video"),
    WEB_SOCKET_DISABLE_AUDIO("websocket/disable-audio"),
    /**
     * Bulk chat history uses "get-chat-messages", while a single new message uses
     * "new-chat-message".
     */
    WEB_SOCKET_ON_CHAT_MESSAGES("websocket/get-chat-messages"),
    WEB_SOCKET_ON_CHAT_MESSAGE("websocket/new-chat-message"),
    /**
     * A single poll arrives as "update-poll" and the list as "get-polls".
     */
    WEB_SOCKET_ON_POLL("websocket/update-poll"),
    WEB_SOCKET_ON_POLLS("websocket/get-polls"),
    WEB_SOCKET_GET_PAGE("websocket/get-page"),
    WEB_SOCKET_KICKED("websocket/kicked"),
    WEB_SOCKET_STARTED_PRESENTING("websocket/started-presenting"),
    WEB_SOCKET_STOPPED_PRESENTING("websocket/stopped-presenting"),
    WEB_SOCKET_PEER_STARTED_PRESENTING("websocket/peer-started-presenting"),
    WEB_SOCKET_PEER_STOPPED_PRESENTING("websocket/peer-stopped-presenting"),
    WEB_SOCKET_PEER_ADDED_TO_STAGE("websocket/peer-added-to-stage"),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE("websocket/peer-rejected-to-join-stage"),
    WEB_SOCKET_PEER_REMOVED_FROM_STAGE("websocket/peer-removed-from-stage"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN("websocket/request-to-join-stage-peer-withdrawn"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED("websocket/request-to-join-stage-peer-added"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED("websocket/request-to-join-stage-accepted"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED("websocket/request-to-join-stage-rejected"),
    WEB_SOCKET_REMOVED_FROM_STAGE("websocket/removed-from-stage"),
    /**
     * The plugin enable and disable paths put the verb first, as in "enable-plugin".
     */
    WEB_SOCKET_PLUGIN_ENABLED("websocket/enable-plugin"),
    WEB_SOCKET_PLUGIN_DISABLED("websocket/disable-plugin"),
    WEB_SOCKET_PLUGIN_EVENT("websocket/plugin-event"),
    WEB_SOCKET_PLUGIN_DATA("websocket/plugin-data"),
    WEB_SOCKET_ROOM_MESSAGE("websocket/room-message");

    private static final EnumEntries<WebSocketEvent> lookup = EnumEntriesKt.enumEntries(values());

    private final String eventPath;

    WebSocketEvent(String eventPath) {
        this.eventPath = eventPath;
    }

    /**
     * Returns the full path, including the "websocket/" prefix.
     */
    public final String getEventPath() {
        return eventPath;
    }

}
