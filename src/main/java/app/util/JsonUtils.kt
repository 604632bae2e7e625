/*
 * Parses text into a JsonElement tree under the given Json configuration; malformed text throws.
 */
package app.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object JsonUtils {
    fun parse(json: Json, text: String): JsonElement = json.parseToJsonElement(text)
}
