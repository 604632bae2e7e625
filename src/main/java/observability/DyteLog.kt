/*
 * Holds one serializable log record and flattens it into a string map, with any optional
 * attributes merged into the same map.
 */
package observability

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.dyte.core.observability.DyteLog")
data class DyteLog(
  val id: Int,
  val message: String,
  val loggedAt: String,
  val level: LogSeverity,
  val attrs: Map<String, String>?,
) {
  fun toMap(): Map<String, String> {
    val map: MutableMap<String, String> = mutableMapOf()

    map["id"] = id.toString()
    map["message"] = message
    map["loggedAt"] = loggedAt
    map["level"] = level.name
    // Attributes are added last, so an attrs key such as "level" overwrites the built-in field of
    // that name.
    map.putAll(attrs ?: mutableMapOf())

    return map
  }
}
