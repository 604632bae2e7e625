/*
 * Copy-on-write helpers for kotlinx.serialization JSON values. Each one copies the receiver into a
 * mutable list or map, changes the copy and wraps it in a new JsonArray or JsonObject. The
 * receiver is left untouched, so callers must keep the returned value.
 */
package rtc.sdp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public fun JsonArray.appendValue(value: JsonElement): JsonArray {
    val result = toMutableList()
    result.add(value)
    return JsonArray(result)
}

/**
 * When a key is in both objects, the value from elem wins, because its entries are written last.
 */
public fun JsonObject.mergeObjects(elem: JsonObject): JsonObject {
    val result = toMutableMap()
    for (entry in elem.entries) {
        result[entry.key] = entry.value
    }
    return JsonObject(result)
}

public fun JsonArray.setArrayValue(i: Int, value: JsonElement): JsonArray {
    val result = toMutableList()
    // This replaces an existing slot and never appends; an index outside 0 until size throws
    // IndexOutOfBoundsException.
    result[i] = value
    return JsonArray(result)
}

public fun JsonObject.putInt(key: String, i: Int): JsonObject {
    val result = toMutableMap()
    result[key] = JsonPrimitive(i)
    return JsonObject(result)
}

public fun JsonObject.putLong(key: String, l: Long): JsonObject {
    val result = toMutableMap()
    result[key] = JsonPrimitive(l)
    return JsonObject(result)
}

public fun JsonObject.putValue(key: String, value: JsonElement): JsonObject {
    val result = toMutableMap()
    result[key] = value
    return JsonObject(result)
}

public fun JsonObject.putString(key: String, value: String): JsonObject {
    val result = toMutableMap()
    result[key] = JsonPrimitive(value)
    return JsonObject(result)
}
