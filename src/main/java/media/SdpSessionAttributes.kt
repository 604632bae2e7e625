package media

/** o= (the origin line) */
class Origin(
    val username: String,
    val sessionId: String,
    val sessionVersion: String,
    val netType: String,
    val ipVersion: Int,
    val address: String
)

/** a=group */
class Group(val semantics: String, val mids: String)

/** a=msid-semantic */
class MsidSemantic(val semantic: String, val id: String)

/** Two values written with a space between them (t=0 0). */
class PairValue(val kind: String, val value: String)
