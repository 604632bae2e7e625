package app.proto.media

/** A producer paused or resumed. */
data class ProducerToggle(val paused: Boolean)
