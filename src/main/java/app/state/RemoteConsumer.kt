/*
 * Describes a consumer of a remote producer: the track fields from ConsumerBase, plus the producer
 * id, the producing peer's id and the application data.
 */
package app.state

import webrtc.events.MediaKind

class RemoteConsumer(override val consumerId: String, override val trackId: String, override val streamId: String, override val enabled: Boolean, override val active: Boolean, override val kind: MediaKind, val producerId:String, val producingPeerId:String, val appData:Map<String, Any>) : ConsumerBase(consumerId, trackId, streamId, enabled, active, kind) {

}
