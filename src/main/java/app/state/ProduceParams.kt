/*
 * Holds the options for producing a track: the track, the stream, optional encodings and settings,
 * the simulcast, DTX and RTX flags, and extra data. All are fixed when the object is built and
 * only read back through getters. Only stream is non-null, so callers must handle a null for every
 * other value.
 */
package app.state

import hive.handlers.ProduceSettings
import webrtc.events.Encoding
import webrtc.events.MediaTrack
import webrtc.events.StreamInfo

class ProduceParams(
    private val track: MediaTrack?,
    private val stream: StreamInfo,
    private val encodings: List<Encoding>?,
    private val settings: ProduceSettings?,
    private val simulcast: Boolean?,
    private val dtx: Boolean?,
    private val rtx: Boolean?,
    private val extras: Map<String, Any>?
){
    fun getExtras(): Map<String, Any>? {
        return extras
    }

    fun getSettings(): ProduceSettings? {
        return settings
    }

    fun getDtx(): Boolean? {
        return dtx
    }

    fun getEncodings(): List<Encoding>? {
        return encodings
    }

    fun getSimulcast(): Boolean? {
        return simulcast
    }

    fun getStream(): StreamInfo {
        return stream
    }

    fun getRtx(): Boolean? {
        return rtx
    }

    fun getTrack(): MediaTrack? {
        return track
    }
}
