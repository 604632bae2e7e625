package webrtc.events

/** The kind of a media track. */
enum class MediaKind {
    Audio,
    Video,
}
