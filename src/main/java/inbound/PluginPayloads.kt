package inbound

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import payloads.InboundPayload

/** websocket/enable-plugin: a plugin enabled in the room by a user. */
@Serializable
data class WebSocketPluginEnabled(@SerialName("id") val pluginId: String, val userId: String = "") : InboundPayload

/** websocket/disable-plugin: a plugin disabled in the room. */
@Serializable
data class WebSocketPluginDisabled(@SerialName("id") val pluginId: String) : InboundPayload

/** websocket/plugin-event and websocket/plugin-data: the payload as it came; its "id" names the plugin. */
@Serializable(with = WebSocketPluginEvent.AsObject::class)
data class WebSocketPluginEvent(val payload: JsonObject) : InboundPayload {
    object AsObject : KSerializer<WebSocketPluginEvent> {
        override val descriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: WebSocketPluginEvent) = JsonObject.serializer().serialize(encoder, value.payload)

        override fun deserialize(decoder: Decoder) = WebSocketPluginEvent(JsonObject.serializer().deserialize(decoder))
    }
}
