/*
 * Holds one header extension's kind, uri, ids and encryption flag; only direction is reassignable.
 */
package rtc.sdp

import rtc.sdp.Direction as RtpDirection
import webrtc.events.MediaKind

public class RtpHeaderExtension(
    public val kind: MediaKind,
    public val uri: String,
    public val id: Int,
    public val maxId: Int,
    public val encrypted: Boolean,
    public var direction: RtpDirection,
) {

}
