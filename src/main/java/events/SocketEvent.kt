package events

/**
 * The community chat socket's events: [value] is the name on the wire. CONNECTED, DISCONNECTED and
 * CHANNEL_JOINED are also posted on the event bus as connection signals.
 */
enum class SocketEvent(val value: String) {
    SEND_MESSAGE("send_message"),
    SEND_REACTION("send_reaction"),
    DELETE_REACTION("delete_reaction"),
    JOIN_CHANNEL("join_channel"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    MESSAGE_SENT("message_sent"),
    CHANNEL_JOINED("channel_joined"),
    REACTION_SENT("reaction_sent"),
    REACTION_DELETED("reaction_deleted"),
    EVENT_STATUS("event_status"),
    LINKS_PREVIEW_UPDATED("links_preview_updated"),
    AUDIO_ROOM_ENDED("audio_room_ended"),
    ENTITY_ACTIVITIES_STATUS("entity_activities_status"),
    CHANNEL_CREATED("channel_created"),
    CHANNEL_DELETED("channel_deleted"),
    CHANNEL_UPDATED("channel_updated"),
    ENTITY_UPDATED("entity_updated"),
    REPLIES_TOGGLED("replies_toggled"),
}
