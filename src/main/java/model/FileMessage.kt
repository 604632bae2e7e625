package model

/** A file row: the file [name], its download [link] and its [size] in bytes. */
interface FileMessage : ChatMessage {
    val name: String
    val link: String
    val size: Long
}
