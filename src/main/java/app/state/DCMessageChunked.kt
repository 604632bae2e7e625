package app.state

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A serializable piece of a message that was split into count chunks, identified by id and
 * chunkIndex.
 */
@Serializable
@SerialName("io.dyte.media.hive.DCMessageChunked")
class DCMessageChunked(val id: String, val count: Int, val chunkIndex: Int, val chunk: String)
