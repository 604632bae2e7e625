/*
 * Wraps a WebRTC peer connection as a media handler. init builds the connection from options with
 * fallbacks, then turns its ICE, candidate, negotiation and data-channel callbacks into
 * ConsumerEvent values on one shared flow, all collected in the given scope. connect, send and
 * stopSending each create and set a local offer, then return it with a callback that the caller
 * runs with the remote answer; that callback applies the answer and updates the transceivers()
 * map. init must run first, because the peer connection and direction are only assigned there.
 * send, replaceTrack and stopSending pass only when direction is SendOnly, and send rewrites the
 * offer SDP down to the chosen codec.
 */
package hive.handlers

import app.state.ConnectionState
import app.state.ConsumerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import sdp.parser.SdpParser
import rtc.sdp.Logger
import sdp.Fmtp
import sdp.MediaObject
import webrtc.events.BundlePolicy
import webrtc.events.IceConnectionState
import webrtc.events.IceGatheringState
import webrtc.events.IceTransportPolicy
import webrtc.events.MediaTrack
import webrtc.events.OfferOptions
import webrtc.events.PeerConnection
import webrtc.events.RtcConfiguration
import webrtc.events.RtcIceServer
import webrtc.events.RtcpMuxPolicy
import webrtc.events.RtpTransceiver
import webrtc.events.SessionDescription
import webrtc.events.StatsReport
import webrtc.events.TransceiverDirection
import webrtc.events.TransceiverInit
import webrtc.events.onDataChannelFlow
import webrtc.events.onIceCandidateFlow
import webrtc.events.onIceConnectionStateFlow
import webrtc.events.onIceGatheringStateFlow
import webrtc.events.onNegotiationNeededFlow
import webrtc.events.onTrackFlow

class HiveUnifiedPlan (
    coroutineScope: CoroutineScope,
    private val logger: Logger?
) : HiveHandler() {

    companion object {
        /**
         * Each call of the returned function builds a new handler with its own scope on
         * Dispatchers.Default, so handlers never share collectors.
         */
        fun createFactory(logger: Logger? = null): () -> HiveHandler {
            return {
                HiveUnifiedPlan(
                    CoroutineScope(
                        Dispatchers.Default
                    ),
                    logger
                )
            }
        }

    }


    override fun getName(): String {
        return "UnifiedPlan"
    }


    /**
     * Assigned only in init; checkSendDirection before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var direction: TransceiverDirection
    private lateinit var peerConnection: PeerConnection
    private val scope: CoroutineScope
    /**
     * No replay or buffer is configured, so emit waits for current subscribers, and an event
     * emitted while nobody collects is lost.
     */
    private val events: MutableSharedFlow<ConsumerEvent> = MutableSharedFlow()

    init {
        this.scope = coroutineScope
    }

    fun getScope(): CoroutineScope {
        return scope
    }

    fun getEvents(): MutableSharedFlow<ConsumerEvent> {
        return events
    }

    override fun getPeerConnection(): PeerConnection {
        return peerConnection
    }

    override suspend fun getStats(): StatsReport {
        return peerConnection.getStats()
    }

    override suspend fun init(handlerOptions: HandlerOptions) {
        logger?.log("DyteMediaClient: HiveUnifiedPlan: init()")
        val direction = handlerOptions.direction


        this.direction = direction

        val options = handlerOptions.options

        // Each option falls back when the key is absent or its value fails the cast: first to the
        // handler default, then to a fixed value (an empty server list here).
        val iceServers =
            (options?.get("iceServers") as? List<RtcIceServer>) ?: handlerOptions.defaultIceServers ?: listOf<RtcIceServer>()

        val iceTransportPolicy =
            (options?.get("iceTransportPolicy") as? IceTransportPolicy) ?: handlerOptions.defaultTransportPolicy
            ?: IceTransportPolicy.All

        // These two have no handler-level default, so a missing option goes straight to MaxBundle
        // and Require.
        val bundlePolicy = (options?.get("bundlePolicy") as? BundlePolicy) ?: BundlePolicy.MaxBundle
        val rtcpMuxPolicy = (options?.get("rtcpMuxPolicy") as? RtcpMuxPolicy) ?: RtcpMuxPolicy.Require

        val rtcConfiguration = RtcConfiguration(
            bundlePolicy = bundlePolicy,
            iceServers = iceServers,
            iceTransportPolicy = iceTransportPolicy,
            rtcpMuxPolicy = rtcpMuxPolicy,
            )

        peerConnection = PeerConnection(rtcConfiguration)
        // launchIn starts the collection in scope and returns at once, so init does not wait for
        // tracks. The collector runs until the scope is cancelled, and close() does not cancel it.
        peerConnection.onTrackFlow().onEach {
            logger?.log("DyteMediaClient: HiveUnifiedPlan: Received track event")

            handlerOptions.onTrack(it)
        }.launchIn(scope)

        addEventListeners()
    }


    private suspend fun addEventListeners() {
        // Maps ICE states onto ConnectionState: Checking becomes Connecting, and both Connected
        // and Completed become Connected. Any state not listed, such as New, is only logged.
        peerConnection.onIceConnectionStateFlow().onEach { iceConnectionState ->
            logger?.log("DyteMediaClient: HiveUnifiedPlan: IceConnectionStateChange: ${iceConnectionState.name}")

            when (iceConnectionState) {
                IceConnectionState.Checking -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Connecting))
                }

                IceConnectionState.Connected -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Connected))
                }

                IceConnectionState.Completed -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Connected))
                }

                IceConnectionState.Failed -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Failed))
                }

                IceConnectionState.Disconnected -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Disconnected))
                }

                IceConnectionState.Closed -> {
                    events.emit(ConsumerEvent("@connectionstatechange", ConnectionState.Closed))
                }

                else -> logger?.log("Unknown IceConnectionState")
            }
        }.launchIn(scope)

        peerConnection.onIceCandidateFlow().onEach { candidate ->
            logger?.log("DyteMediaClient: HiveUnifiedPlan: IceCandidate: ${candidate.candidate}")
            // The raw candidate object is the event payload; sending it to the remote side is left
            // to whoever collects events.
            events.emit(ConsumerEvent("@icecandidate", candidate))
        }.launchIn(scope)

        peerConnection.onNegotiationNeededFlow().onEach {
            logger?.log("DyteMediaClient: HiveUnifiedPlan: NegotiationNeeded")

            events.emit(ConsumerEvent("@negotiationneeded"))
        }.launchIn(scope)

        peerConnection.onIceGatheringStateFlow().onEach {iceGatheringState ->
            logger?.log("DyteMediaClient: HiveUnifiedPlan: IceGatheringState: ${iceGatheringState.name}")

            when(iceGatheringState) {
                // New is dropped on purpose, so only Gathering and Complete reach subscribers.
                IceGatheringState.New -> {

                }
                IceGatheringState.Gathering -> {
                    events.emit(ConsumerEvent("@icegatheringstatechange", IceGatheringState.Gathering))
                }
                IceGatheringState.Complete -> {
                    events.emit(ConsumerEvent("@icegatheringstatechange", IceGatheringState.Complete))
                }
                else -> {
                }
            }
        }.launchIn(scope)

        // Each incoming data channel gets four more collectors in the same scope, and they all
        // live as long as that scope does.
        peerConnection.onDataChannelFlow().onEach { channel ->


            channel.onOpen().onEach {
                logger?.log("DyteMediaClient: HiveUnifiedPlan: Data channel open: ${channel.label}")

            }.launchIn(scope)

            channel.onClose().onEach {
                logger?.log("DyteMediaClient: HiveUnifiedPlan: Data channel closed: ${channel.label}")

            }.launchIn(scope)

            channel.onError().onEach {
                logger?.log("DyteMediaClient: HiveUnifiedPlan: Data channel error: ${it} for ${channel.label}")

            }.launchIn(scope)

            channel.onMessage().onEach {
                logger?.log("DyteMediaClient: HiveUnifiedPlan: Data channel message: ${it} for ${channel.label}")

                // The payload bytes are decoded as UTF-8. The event name has no leading "@",
                // unlike the other events.
                events.emit(
                    ConsumerEvent(
                        "datachannel", mapOf(
                            "channel" to channel, "message" to it.decodeToString()
                        )
                    )
                )

            }.launchIn(scope)

        }.launchIn(scope)
    }


    private fun checkSendDirection() {
        // Only SendOnly passes. Any other direction throws kotlin.Error, which callers catching
        // Exception will not catch.
        if (direction != TransceiverDirection.SendOnly) {
            throw Error("Method can just be called for handlers with send direction")
        }
    }


    override suspend fun replaceTrack(localId: String, track: MediaTrack?) {
        checkSendDirection()

        if (track != null) {

            logger?.log("DyteMediaClient: HiveUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
            // The map is looked up by localId. send stores transceivers under their mid, so
            // localId here is that mid.
            val transceiver = transceivers()[localId] ?: throw Error("Associated RtpTransceiver not found")

            transceiver.sender.replaceTrack(track)
        } else {
            // A null track detaches the sent one, so no media goes out until a track is set again.
            logger?.log("DyteMediaClient: HiveUnifiedPlan: replaceTrack() localId=$localId with no track")
            transceivers()[localId]?.sender?.replaceTrack(null)
        }
    }

    override suspend fun stopSending(localId: String): SessionResult {
        checkSendDirection()

        logger?.log("DyteMediaClient: HiveUnifiedPlan: stopSending for localId: $localId")


        // The transceiver is removed from the map only in the returned callback, so until the
        // answer arrives it can still be found by this localId.
        val transceiver = transceivers()[localId] ?: throw Error("Associated RtpTransceiver not found")

        transceiver.sender.replaceTrack(null)
        peerConnection.removeTrack(transceiver.sender)

        // Marking it Inactive makes the offer below show this section as no longer sending;
        // removeTrack alone leaves the direction to the library.
        transceiver.direction = TransceiverDirection.Inactive

        val localDescription = peerConnection.createOffer(
            OfferOptions()
        )


        peerConnection.setLocalDescription(localDescription)

        // The caller must send the offer and then invoke this callback with the answer; skipping
        // it leaves the map entry in place.
        return SessionResult(localDescription) { remoteSdp ->
            peerConnection.setRemoteDescription(remoteSdp)
            transceivers().remove(localId)
        }
    }


    override fun close() {
        logger?.log("DyteMediaClient: HiveUnifiedPlan: close()")
        // Closing before init would otherwise throw on the uninitialized lateinit property.
        if(this::peerConnection.isInitialized) {
            try {
                peerConnection.close()
            } catch (e: Error) {
                logger?.log("DyteMediaClient: HiveUnifiedPlan: pc.close() $e")
            }
        }
    }

    override suspend fun connect(): SessionResult {
        // Creating the channel before the offer puts an application section in it. The !! throws
        // NullPointerException if the library returns no channel.
        val channel = peerConnection.createDataChannel("dyte")!!

        val offer = peerConnection.createOffer(OfferOptions())
        peerConnection.setLocalDescription(offer)
        return SessionResult(offer) {
            peerConnection.setRemoteDescription(it)
            // The channel is opened only after the answer is applied, once the remote side has
            // agreed to the session.
            channel.open()

        }
    }

    override suspend fun send(sendOptions: SendOptions): SendResult {
        logger?.log("DyteMediaClient: HiveUnifiedPlan: Send for ${sendOptions.track.kind}")

        checkSendDirection()

        peerConnection.addTransceiver(sendOptions.track, sendOptions.track.kind,
            TransceiverInit(
                TransceiverDirection.SendOnly,
                listOf(sendOptions.stream),
                sendOptions.encodings ?: listOf()
            )
        )

        // Takes the last entry as the transceiver just added by addTransceiver. The reference is
        // kept so the callback can read its mid once negotiated.
        var transceiver: RtpTransceiver = peerConnection.transceivers().last()

        var offer = peerConnection.createOffer(OfferOptions())
        // The local description is set from the unmodified offer; the edits below only change the
        // SDP returned to the caller.
        peerConnection.setLocalDescription(offer)



        var muggedOffer: SessionDescription? = null

        // Enable DTX and NACK for opus
        if(sendOptions.codec?.name == "opus") {
            var muggedSdp = offer.sdp
            // An exact substring match: if the offer lacks "minptime=10;useinbandfec=1", the SDP
            // is left unchanged and DTX is not requested.
            muggedSdp = muggedSdp.replace("minptime=10;useinbandfec=1", "minptime=10;useinbandfec=1;usedtx=1")
            // NACK is added below, in the opus section under its own payload type.

            muggedOffer = SessionDescription(
                offer.type,
                muggedSdp
            )
        }

        var finalSdpString = muggedOffer?.sdp ?: offer.sdp

        val finalSdp = SdpParser.parse(finalSdpString)

        var ssrc: Long? = null

        // Restrict the media section of the sent track to the chosen codec
        val updatedMedia: List<MediaObject> = finalSdp.media.map { media ->

            if(media.type == sendOptions.track.kind.toString().lowercase()) {

                // Runs for every section of the track's kind, so with several such sections the
                // ssrc comes from the last one, and it is null if that section has no ssrc lines.
                ssrc = media.ssrcs?.firstOrNull()?.ssrcId

                // Finds the first payload whose encoding name equals the codec name. With no codec
                // or no match, rtp is null and the section is left untouched.
                val rtp = media.rtp?.firstOrNull {
                                      it.encodingName == sendOptions.codec?.name
                                  }

                if (rtp == null) {

                } else {

                    // Keeps only feedback lines for the chosen payload. For example, with opus on
                    // 111, "111 transport-cc" stays, a line for 103 is dropped, and "111 nack" is
                    // added if missing.
                    val rtcpFb = media.rtcpFb?.filter {
                        it.payload == rtp.payloadType.toString()
                    }?.toMutableList() ?: mutableListOf()
                    if (rtp.encodingName == "opus" && rtcpFb.none { it.type == "nack" && it.subtype == null }) {
                        rtcpFb.add(sdp.RtcpFeedback(rtp.payloadType.toString(), "nack"))
                    }
                    val fmtp = media.fmtp
                        ?.filter {
                            it.payloadType == rtp.payloadType
                        }
                        ?.toMutableList()
                        ?: mutableListOf<Fmtp>()

                    val params = sendOptions.codec?.parameters
                    if (params !== null) {
                        for (p in params) {
                            // Compares whole parameter strings, so "a=1;b=2" and "b=2;a=1" both
                            // end up in the list.
                            if (fmtp.none { x -> x.parameters == p }) {
                                fmtp.add(
                                    Fmtp(
                                        rtp.payloadType,
                                        p
                                    )
                                )
                            }
                        }
                    }

                    // These assignments change the MediaObject held in finalSdp.media, so
                    // SdpParser.format(finalSdp) sees them even though the mapped list is not
                    // used.
                    media.rtp = listOf(rtp).toMutableList()
                    media.rtcpFb = rtcpFb
                    media.fmtp = fmtp.toMutableList()
                    // The m-line payload list becomes this single type, such as "111", matching
                    // the one remaining rtp entry.
                    media.payloads = rtp.payloadType.toString()

                }
            }

            media


        }

        var finalOffer = SessionDescription(
            offer.type,
            SdpParser.format(finalSdp)
        )

        // The callback returns the mid that the caller must use as localId later. ssrc is returned
        // alongside and may be null.
        return SendResult(finalOffer, { remoteSdp ->
            peerConnection.setRemoteDescription(remoteSdp)

            // The transceiver is registered under its mid only after the answer is applied, so
            // replaceTrack or stopSending for this mid before then throws "not found".
            transceivers()[transceiver.mid] = transceiver
            transceiver.mid
        }, ssrc
        )
    }

}
