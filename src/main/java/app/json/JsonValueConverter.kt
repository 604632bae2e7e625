/*
 * Recursively turns a kotlinx JSON tree into Kotlin values. Objects become maps and arrays become
 * lists, each element converted the same way.
 */
package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.doubleOrNull

/** Turns JSON into plain values: maps, lists, strings, booleans, numbers and null. */
object JsonValueConverter {
    fun convert(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonObject -> element.mapValues { convert(it.value) }
        is JsonArray -> element.map { convert(it) }
        is JsonPrimitive -> when {
            // Quoted primitives stay strings. Unquoted ones try boolean, then long, then double,
            // so true gives true, 3 gives 3L and 2.5 gives 2.5. Anything else throws.
            element.isString -> element.content
            else -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
                ?: throw IllegalArgumentException("not a JSON value: ${element.content}")
        }
    }
}
