package model

/** A mention in an outgoing message: a member's [uuid], or [text] such as "@channel". */
data class Mention(val uuid: String? = null, val text: String? = null)
