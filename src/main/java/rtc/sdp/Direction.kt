/*
 * Maps each SDP direction to its attribute text in both directions. toSdpString gives the text,
 * and of looks the text up, returning null for text with no exact match, such as "SENDRECV".
 */
package rtc.sdp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The media direction attribute of an SDP section. */
@Serializable
enum class Direction(val value: String) {
    @SerialName("sendrecv") SendRecv("sendrecv"),
    @SerialName("sendonly") SendOnly("sendonly"),
    @SerialName("recvonly") RecvOnly("recvonly"),
    @SerialName("inactive") Inactive("inactive");

    companion object {
        fun toSdpString(direction: Direction): String = direction.value

        fun of(value: String): Direction? = entries.firstOrNull { it.value == value }
    }
}
