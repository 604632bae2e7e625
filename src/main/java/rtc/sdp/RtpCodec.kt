/*
 * Holds one codec description with separate local and remote parameter maps; only maxPtime and
 * bitrate can be reassigned after construction.
 */
package rtc.sdp

import kotlinx.serialization.json.JsonPrimitive
import sdp.RtcpFeedback
import webrtc.events.MediaKind

public class RtpCodec(
    public val kind: MediaKind,
    public val mimeType: String,
    public val clockRate: Int,
    public val channels: Int?,
    public val rtcpFeedback: List<RtcpFeedback>,
    public val minPtime: Int?,
    public var maxPtime: Int?,
    public val priority: Int?,
    public var bitrate: Int?,
    public val localParameters: Map<String, JsonPrimitive>,
    public val remoteParameters: Map<String, JsonPrimitive>
) {
}
