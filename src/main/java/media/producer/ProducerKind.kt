package media.producer

/** What a producer sends; on the wire its number. */
enum class ProducerKind(val value: Int) {
    AUDIO(0),
    VIDEO(1);

    companion object {
        fun fromValue(value: Int): ProducerKind = entries.firstOrNull { it.value == value } ?: AUDIO
    }
}
