package app.participant

/**
 * What a selected meeting tab shows: a peer's screen share or a plugin.
 */
enum class TabType {
    SCREENSHARE,
    PLUGIN
}
