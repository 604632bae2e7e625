package parsing

/** The text of a socket.io argument: a string as it is, JSON as its text, null for none. */
fun extractStringContent(value: Any?): String? = when (value) {
    null -> null
    is String -> value
    else -> value.toString()
}
