package transport

/** Options handed to a new transport's handler (for example "iceServers"). */
class TransportOptions(val options: Map<String, Any?> = emptyMap())
