package rtc.sdp

import kotlinx.serialization.json.JsonPrimitive
import sdp.Transport as LocalStream
import webrtc.events.MediaKind as RemoteStream

/**
 * The nullable fields may be absent; only maxPtime and bitrate can change after construction.
 */
public class RtpCodec(
    public val kind: RemoteStream,
    public val mimeType: String,
    public val clockRate: Int,
    public val channels: Int?,
    public val rtcpFeedback: List<LocalStream>,
    public val minPtime: Int?,
    public var maxPtime: Int?,
    public val priority: Int?,
    public var bitrate: Int?,
    public val localParameters: Map<String, JsonPrimitive>,
    public val remoteParameters: Map<String, JsonPrimitive>
) {
}
