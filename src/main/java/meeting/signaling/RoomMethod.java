/*
 * Names each request the client can send to the room server, mapping every constant to the exact
 * method string that getMethodName returns. Constant names do not always match their strings, so
 * the string, not name(), identifies the request.
 */
package meeting.signaling;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RoomMethod {

    GET_ROOM_STATE("getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES("getRouterRtpCapabilities"),
    CREATE_WEB_RTC_TRANSPORT("createWebRtcTransport"),
    JOIN_ROOM("joinRoom"),
    CONNECT_WEB_RTC_TRANSPORT("connectWebRtcTransport"),
    PRODUCE("produce"),
    PAUSE_PRODUCER("pauseProducer"),
    RESUME_PRODUCER("resumeProducer"),
    CLOSE_PRODUCER("closeProducer"),
    /**
     * Self mute and unmute use "muteSelf" and "unmuteSelf", without the audio wording of the
     * constant names.
     */
    MUTE_SELF_AUDIO("muteSelf"),
    UN_MUTE_SELF_AUDIO("unmuteSelf"),
    GET_CHAT_MESSAGES("getChatMessages"),
    /**
     * Sending a chat message uses the plain name "chatMessage".
     */
    SEND_CHAT_MESSAGE("chatMessage"),
    VOTE_POLL("votePoll"),
    GET_POLLS("getPolls"),
    NEW_POLL("newPoll"),
    GET_PAGE("getPage"),
    MUTE_ALL_VIDEO("muteAllVideo"),
    /**
     * Audio mute-all and peer audio mute both use strings ending in "New".
     */
    MUTE_ALL_AUDIO("muteAllNew"),
    KICK_ALL("kickAll"),
    MUTE_PEER_AUDIO("disableAudioPeerNew"),
    MUTE_PEER_VIDEO("disableVideoPeer"),
    KICK_PEER("kick"),
    ADD_ROOM_PLUGIN("addPlugin"),
    REMOVE_ROOM_PLUGIN("removePlugin"),
    PIN_PARTICIPANT("pinPeer"),
    START_PRESENTING("startPresenting"),
    STOP_PRESENTING("stopPresenting"),
    /**
     * The accept request uses an "acceptAll" string, although the constant names a single request.
     */
    ACCEPT_PRESENTING_REQUEST("acceptAllRequestToJoinStage"),
    REJECT_PRESENTING_REQUEST("rejectRequestToJoinStage"),
    REMOVE_PEER_FROM_STAGE("removePeerFromStage"),
    REQUEST_TO_JOIN_STAGE("requestToJoinStage"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE("withdrawRequestToJoinStage"),
    ACCEPT_WAITLIST_REQUEST("acceptWaitingRequest"),
    REJECT_WAITLIST_REQUEST("rejectWaitingRequest"),
    ROOM_MESSAGE("roomMessage");

    private static final EnumEntries<RoomMethod> lookup = EnumEntriesKt.enumEntries(values());

    private final String methodName;

    RoomMethod(String methodName) {
        this.methodName = methodName;
    }

    public final String getMethodName() {
        return methodName;
    }
}
