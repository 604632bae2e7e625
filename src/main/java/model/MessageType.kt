package model

/** The kind of a text row's content; the text row shows the text of [TEXT] only. */
enum class MessageType {
    TEXT,
}
