package socketservice

/**
 * The socket service's event ids: one set for the whole meeting, shared by the clients and the
 * stand-in meeting server. Each group keeps its own range of ids, so no two events share an id
 * (LiveStream reuses the stage's two requests). Callers that name a group otherwise import it
 * under their name.
 */
object SocketEvent {
    /** Room membership and the room's broadcasts. */
    enum class RoomEvent(val id: Int) {
        JOIN_ROOM(1),
        GET_ROOM_INFO(2),
        SELF_JOIN_COMPLETE(3),
        GET_ALL_ADDED_PARTICIPANTS(4),
        GET_PEER_INFO(5),
        PEER_JOINED_BROADCAST(10),
        PEER_LEAVE_BROADCAST(11),
        PEER_PRODUCER_CREATE_BROADCAST(12),
        PEER_PRODUCER_TOGGLE_BROADCAST(13),
        PEER_PRODUCER_CLOSE_BROADCAST(14),
        SELECTED_PEER(15),
        SELECTED_PEER_DIFF(16),
        GLOBAL_PEER_PIN_BROADCAST(17),
    }

    /** A message relayed to every other peer of the room. */
    enum class BroadcastEvent(val id: Int) {
        BROADCAST_MESSAGE(20),
    }

    /** SFU requests. */
    enum class Event(val id: Int) {
        CREATE_WEBRTC_TRANSPORT(100),
        RENEGOTIATE_SESSION_DESCRIPTION(101),
        PRODUCE(102),
        TOGGLE_PRODUCER(103),
        CLOSE_PRODUCER(104),
        CONSUME(105),
        TOGGLE_CONSUMER(106),
        CLOSE_CONSUMER(107),
        LEAVE_ROOM(108),
    }

    enum class Stage(val id: Int) {
        GET_STAGE_REQUESTS(200),
        GET_STAGE_PEERS(201),
        REQUEST_STAGE_ACCESS(202),
        CANCEL_STAGE_REQUEST(203),
        GRANT_STAGE_REQUEST(204),
        DENY_STAGE_REQUEST(205),
        JOIN_STAGE(206),
        LEAVE_STAGE(207),
        PEER_STAGE_STATUS_UPDATE(208),
    }

    enum class LiveStream(val id: Int) {
        GET_STAGE_REQUESTS(Stage.GET_STAGE_REQUESTS.id),
        GET_STAGE_PEERS(Stage.GET_STAGE_PEERS.id),
        STARTED(300),
        STOPPED(301),
        ERRORED(302),
        ROOM_PEER_COUNT(303),
        START(304),
        STOP(305),
        GET_URL(306),
    }

    enum class Polls(val id: Int) {
        CREATE_POLL(400),
        UPDATE_POLL(401),
        VOTE_POLL(402),
        GET_POLLS(403),
    }

    enum class HostEvent(val id: Int) {
        HOST_CONTROL_ALL_PEERS(500),
        HOST_CONTROL_PEER(501),
        GLOBAL_PIN_PEER(502),
    }

    enum class KickEvent(val id: Int) {
        KICK_ALL(510),
        KICK(511),
    }

    enum class WaitingRoomMessage(val id: Int) {
        WAITING_ROOM_REQUEST_ACCEPTED(600),
        WAITING_ROOM_REQUEST_REJECTED(601),
        GET_WAITING_ROOM_REQUESTS(602),
        ACCEPT_WAITING_ROOM_REQUESTS(603),
        REJECT_WAITING_ROOM_REQUESTS(604),
        WAITING_ROOM_LIST_UPDATED(605),
        WAITING_ROOM_PEER_REMOVED(606),
    }
}
