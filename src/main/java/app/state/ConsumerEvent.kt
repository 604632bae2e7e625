package app.state

/** An event of a transport, producer or consumer: its name and what it carries. */
class ConsumerEvent(val name: String, val data: Any? = null)
