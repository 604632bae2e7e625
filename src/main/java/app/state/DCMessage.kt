package app.state

import ar.a0_2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name independently of the Kotlin class name.
 */
@Serializable
@SerialName("io.dyte.media.hive.DCMessage")
class DCMessage(val type: String, val payload: Map<String, a0_2>)
