/*
 * A serializable message made of a type string plus a payload of named JSON elements.
 */
package app.state

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("io.dyte.media.hive.DCMessage")
class DCMessage(val type: String, val payload: Map<String, JsonElement>)
