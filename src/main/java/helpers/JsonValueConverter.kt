package helpers

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A JSON value as a plain value for listeners: a string, a Boolean, a Long or a Double. Null, and
 * anything that is not a single value (objects, arrays), give null.
 */
object JsonValueConverter {
    fun convert(element: JsonElement): Any? {
        if (element !is JsonPrimitive || element is JsonNull) return null
        if (element.isString) return element.content
        return element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
    }
}
