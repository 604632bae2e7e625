package app.media

import kotlinx.serialization.Serializable

/** a=candidate */
@Serializable
class Candidate(
    val foundation: String,
    val componentId: Int,
    val transport: String,
    val priority: Long,
    val address: String,
    val port: Int,
    val type: String,
    val relatedAddress: String? = null,
    val relatedPort: Int? = null,
    val tcpType: String? = null,
    val generation: Int? = null,
    val networkId: Int? = null,
    val networkCost: Int? = null
)

/** An attribute line that the parser does not know, kept as written. */
@Serializable
class Invalid(val value: String)
