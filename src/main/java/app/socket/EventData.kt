package app.socket

/** A named meeting event. */
data class EventData(val name: String)
