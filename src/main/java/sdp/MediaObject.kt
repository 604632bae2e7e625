/*
 * Converts a media-level session description record to and from kotlinx.serialization formats
 * through a hand-written serializer rather than a plugin-generated one. MediaObject holds one
 * nullable property for each attribute. MediaObjectSerializer gives each property a fixed element
 * index from 0 to 43 in its descriptor, and the same indices drive childSerializers, deserialize,
 * and the companion's writeSelf used by serialize. Decoding first fills local variables, either in
 * index order or as the format reports element indices, and then calls the constructor with the
 * arguments by position. Encoding writes a property only when it differs from its constructor
 * default, unless the format asks for defaults. The file-level opt-ins are needed because
 * GeneratedSerializer belongs to the internal serialization API.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package sdp

import app.media.Candidate
import app.media.Invalid
import rtc.sdp.Direction
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.json.JsonNames

/**
 * Constructor parameters map one-to-one, in order, to descriptor indices 0 to 43, and deserialize
 * passes its arguments by position. Reordering or inserting a parameter therefore shifts every
 * later value. When neighbouring types match, such as two String fields, this still compiles and
 * silently swaps data. Each default here must also match the comparison in writeSelf and the
 * starting local in deserialize. A mismatch would either drop real values on encode or change what
 * an absent key decodes to.
 */
@Serializable(with = MediaObject.MediaObjectSerializer::class)
class MediaObject(
    var candidates: List<Candidate>? = listOf(),
    var iceUfrag: String? = null,
    var icePwd: String? = null,
    var endOfCandidates: String? = null,
    var iceOptions: String? = null,
    var setup: String? = null,
    var mid: String? = null,
    var port: Int? = null,
    var direction: rtc.sdp.Direction? = null,

    var rtp: MutableList<Rtp>? = mutableListOf(),
    var fmtp: MutableList<Fmtp>? = mutableListOf(),

    var type: String? = null,
    var protocol: String? = null,
    var payloads: String? = null,

    var connection: Connection? = null,
    var rtcp: Rtcp? = null,

    var ext: MutableList<Extmap>? = mutableListOf(),
    var msid: String? = null,
    var rtcpMux: String? = null,
    var rtcpFb: MutableList<RtcpFeedback>? = mutableListOf(),

    var ssrcs: MutableList<Ssrc>? = mutableListOf(),
    var ssrcGroups: MutableList<SsrcGroup>? = mutableListOf(),
    var simulcast: Simulcast? = null,
    var simulcast03: Simulcast03? = null,
    var rids: MutableList<Rid>? = mutableListOf(),
    var extmapAllowMixed: Boolean? = false,

    var rtcpRsize: String? = null,
    var sctpPort: Int? = null,
    var maxMessageSize: Int? = null,
    var sctpmap: Sctpmap? = null,
    var xGoogleFlag: String? = null,

    var fingerprint: Fingerprint? = null,
    var rtcpFbTrrInt: List<RtcpFbTrrInt>? = listOf(),
    var crypto: List<Crypto>? = listOf(),
    var invalid: List<Invalid>? = listOf(),

    var ptime: Int? = null,
    var maxptime: Int? = null,
    var label: String? = null,
    var bandwidth: List<Bandwidth>? = listOf(),
    var framerate: String? = null,
    var bundleOnly: String? = null,
    var imageattrs: List<ImageAttrs>? = listOf(),
    var sourceFilter: SourceFilter? = null,
    var description: String? = null
) {
    // The companion holds writeSelf; the serialization plugin adds serializer() to it, which
    // returns the hand-written MediaObjectSerializer named in @Serializable(with).
    companion object {
        // Writes a property only when it differs from its default or the format asks for defaults.
        fun writeSelf(self: MediaObject, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The with block lets each check name the property directly. Every block tests whether
            // the format wants defaults at that index and, if not, whether the value differs from
            // the default. Only then is it written, so the output omits every property still at
            // its default.
            with(self) {
                // The comparison is structural. An empty candidates list equals listOf(), so it is
                // skipped unless defaults are requested. A null list is not equal to listOf(), so
                // null is passed to the encoder and the format decides how to write it. A list
                // with one Candidate is written through ListSerializer, which encodes each element
                // with Candidate's serializer.
                if (output.shouldEncodeElementDefault(serialDesc, 0) || candidates != listOf<Candidate>())
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        0,
                        ListSerializer(Candidate.serializer()),
                        candidates
                    )
                // For the String properties the default is null, so the check reduces to a null
                // test. With iceUfrag set to any string, the block writes it at index 1. With
                // iceUfrag null, it is written only when the format encodes defaults, for example
                // Json with encodeDefaults set to true.
                if (output.shouldEncodeElementDefault(serialDesc, 1) || iceUfrag != null)
                    output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), iceUfrag)
                if (output.shouldEncodeElementDefault(serialDesc, 2) || icePwd != null)
                    output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), icePwd)
                if (output.shouldEncodeElementDefault(serialDesc, 3) || endOfCandidates != null)
                    output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), endOfCandidates)
                if (output.shouldEncodeElementDefault(serialDesc, 4) || iceOptions != null)
                    output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), iceOptions)
                if (output.shouldEncodeElementDefault(serialDesc, 5) || setup != null)
                    output.encodeNullableSerializableElement(serialDesc, 5, String.serializer(), setup)
                if (output.shouldEncodeElementDefault(serialDesc, 6) || mid != null)
                    output.encodeNullableSerializableElement(serialDesc, 6, String.serializer(), mid)
                // Port is an Int with a null default, so a value of 0 still counts as set and is
                // written. Only null is treated as the default.
                if (output.shouldEncodeElementDefault(serialDesc, 7) || port != null)
                    output.encodeNullableSerializableElement(serialDesc, 7, Int.serializer(), port)
                // The direction property is written with the serializer of rtc.sdp.Direction. Its
                // encoded form, for example an enum name, is decided by that type's serializer and
                // not here.
                if (output.shouldEncodeElementDefault(serialDesc, 8) || direction != null)
                    output.encodeNullableSerializableElement(serialDesc, 8, Direction.serializer(), direction)
                // This compares against a new empty MutableList. List equality ignores the
                // concrete class, so any empty list counts as the default and is skipped, while
                // null or a non-empty list is written. The same rule holds for fmtp, ext, rtcpFb,
                // ssrcs, ssrcGroups and rids below.
                if (output.shouldEncodeElementDefault(serialDesc, 9) || rtp != mutableListOf<Rtp>())
                    output.encodeNullableSerializableElement(serialDesc, 9, ListSerializer(Rtp.serializer()), rtp)
                if (output.shouldEncodeElementDefault(serialDesc, 10) || fmtp != mutableListOf<Fmtp>())
                    output.encodeNullableSerializableElement(serialDesc, 10, ListSerializer(Fmtp.serializer()), fmtp)
                if (output.shouldEncodeElementDefault(serialDesc, 11) || type != null)
                    output.encodeNullableSerializableElement(serialDesc, 11, String.serializer(), type)
                if (output.shouldEncodeElementDefault(serialDesc, 12) || protocol != null)
                    output.encodeNullableSerializableElement(serialDesc, 12, String.serializer(), protocol)
                if (output.shouldEncodeElementDefault(serialDesc, 13) || payloads != null)
                    output.encodeNullableSerializableElement(serialDesc, 13, String.serializer(), payloads)
                // Connection and Rtcp are nested objects. When set, each is encoded as its own
                // structure by its own serializer, inside this one's element.
                if (output.shouldEncodeElementDefault(serialDesc, 14) || connection != null)
                    output.encodeNullableSerializableElement(serialDesc, 14, Connection.serializer(), connection)
                if (output.shouldEncodeElementDefault(serialDesc, 15) || rtcp != null)
                    output.encodeNullableSerializableElement(serialDesc, 15, Rtcp.serializer(), rtcp)
                // Index 16 holds the ext list. Its position must stay between rtcp at 15 and msid
                // at 17 to match the descriptor, deserialize and childSerializers.
                if (output.shouldEncodeElementDefault(
                        serialDesc,
                        16
                    ) || ext != mutableListOf<Extmap>()
                )
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        16,
                        ListSerializer(Extmap.serializer()),
                        ext
                    )
                if (output.shouldEncodeElementDefault(serialDesc, 17) || msid != null)
                    output.encodeNullableSerializableElement(serialDesc, 17, String.serializer(), msid)
                if (output.shouldEncodeElementDefault(serialDesc, 18) || rtcpMux != null)
                    output.encodeNullableSerializableElement(serialDesc, 18, String.serializer(), rtcpMux)
                // RtcpFeedback entries are written as a list at index 19. An empty list is dropped
                // unless defaults are encoded, so a decoder reading the output sees an absent key
                // and falls back to an empty list again.
                if (output.shouldEncodeElementDefault(serialDesc, 19) || rtcpFb != mutableListOf<RtcpFeedback>())
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        19,
                        ListSerializer(RtcpFeedback.serializer()),
                        rtcpFb
                    )
                // The ssrcs and ssrcGroups lists use two separate indices, 20 and 21, and are
                // written on their own. Nothing here checks that the groups refer to entries in
                // ssrcs.
                if (output.shouldEncodeElementDefault(serialDesc, 20) || ssrcs != mutableListOf<Ssrc>())
                    output.encodeNullableSerializableElement(serialDesc, 20, ListSerializer(Ssrc.serializer()), ssrcs)
                if (output.shouldEncodeElementDefault(serialDesc, 21) || ssrcGroups != mutableListOf<SsrcGroup>())
                    output.encodeNullableSerializableElement(serialDesc, 21, ListSerializer(SsrcGroup.serializer()), ssrcGroups)
                // A Simulcast object is written at index 22 when it is non-null. Simulcast03 at
                // index 23 is a separate type, and setting one has no effect on the other.
                if (output.shouldEncodeElementDefault(serialDesc, 22) || simulcast != null)
                    output.encodeNullableSerializableElement(serialDesc, 22, Simulcast.serializer(), simulcast)
                // The property is simulcast03, but the descriptor names element 23 "simulcast_03".
                // That descriptor name is the key a format such as Json writes.
                if (output.shouldEncodeElementDefault(serialDesc, 23) || simulcast03 != null)
                    output.encodeNullableSerializableElement(serialDesc, 23, Simulcast03.serializer(), simulcast03)
                if (output.shouldEncodeElementDefault(
                        serialDesc,
                        24
                    ) || rids != mutableListOf<Rid>()
                )
                    output.encodeNullableSerializableElement(serialDesc, 24, ListSerializer(Rid.serializer()), rids)
                // This is the one Boolean property, with a default of false. If the value is true,
                // false != true holds and it is written. If it is null, null != false also holds,
                // so null is written. If it is false, it is skipped unless the format encodes
                // defaults.
                if (output.shouldEncodeElementDefault(serialDesc, 25) || extmapAllowMixed != false)
                    output.encodeNullableSerializableElement(serialDesc, 25, Boolean.serializer(), extmapAllowMixed)

                // Indices 26 to 30 are independent scalar or object properties, and each uses the
                // same null-default test. SctpPort and maxMessageSize are Ints, so 0 is written
                // like any other non-null value.
                if (output.shouldEncodeElementDefault(serialDesc, 26) || rtcpRsize != null)
                    output.encodeNullableSerializableElement(serialDesc, 26, String.serializer(), rtcpRsize)
                if (output.shouldEncodeElementDefault(serialDesc, 27) || sctpPort != null)
                    output.encodeNullableSerializableElement(serialDesc, 27, Int.serializer(), sctpPort)
                if (output.shouldEncodeElementDefault(serialDesc, 28) || maxMessageSize != null)
                    output.encodeNullableSerializableElement(serialDesc, 28, Int.serializer(), maxMessageSize)
                if (output.shouldEncodeElementDefault(serialDesc, 29) || sctpmap != null)
                    output.encodeNullableSerializableElement(serialDesc, 29, Sctpmap.serializer(), sctpmap)
                if (output.shouldEncodeElementDefault(serialDesc, 30) || xGoogleFlag != null)
                    output.encodeNullableSerializableElement(serialDesc, 30, String.serializer(), xGoogleFlag)

                // The fingerprint object is written at index 31 only when it is non-null, using
                // Fingerprint's own serializer.
                if (output.shouldEncodeElementDefault(serialDesc, 31) || fingerprint != null)
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        31,
                        Fingerprint.serializer(),
                        fingerprint
                    )
                // These defaults were built with listOf rather than mutableListOf, and the
                // comparisons use listOf to match. Because list equality is structural, either
                // form treats every empty list the same way.
                if (output.shouldEncodeElementDefault(serialDesc, 32) || rtcpFbTrrInt != listOf<RtcpFbTrrInt>())
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        32,
                        ListSerializer(RtcpFbTrrInt.serializer()),
                        rtcpFbTrrInt
                    )
                if (output.shouldEncodeElementDefault(serialDesc, 33) || crypto != listOf<Crypto>())
                    output.encodeNullableSerializableElement(
                        serialDesc,
                        33,
                        ListSerializer(Crypto.serializer()),
                        crypto
                    )
                // The invalid entries use the Invalid type imported from app.media, and its
                // serializer decides their encoded form.
                if (output.shouldEncodeElementDefault(serialDesc, 34) || invalid != listOf<Invalid>())
                    output.encodeNullableSerializableElement(serialDesc, 34, ListSerializer(Invalid.serializer()), invalid)

                // Both ptime and maxptime are nullable Ints with no range check. Any non-null
                // number, including a negative one, is written as given.
                if (output.shouldEncodeElementDefault(serialDesc, 35) || ptime != null)
                    output.encodeNullableSerializableElement(serialDesc, 35, Int.serializer(), ptime)
                if (output.shouldEncodeElementDefault(serialDesc, 36) || maxptime != null)
                    output.encodeNullableSerializableElement(serialDesc, 36, Int.serializer(), maxptime)
                if (output.shouldEncodeElementDefault(serialDesc, 37) || label != null)
                    output.encodeNullableSerializableElement(serialDesc, 37, String.serializer(), label)
                // Bandwidth and imageattrs are read-only Lists in the class. Even so, the checks
                // and encoding match those of the mutable list properties.
                if (output.shouldEncodeElementDefault(serialDesc, 38) || bandwidth != listOf<Bandwidth>())
                    output.encodeNullableSerializableElement(serialDesc, 38, ListSerializer(Bandwidth.serializer()), bandwidth)
                if (output.shouldEncodeElementDefault(serialDesc, 39) || framerate != null)
                    output.encodeNullableSerializableElement(serialDesc, 39, String.serializer(), framerate)
                if (output.shouldEncodeElementDefault(serialDesc, 40) || bundleOnly != null)
                    output.encodeNullableSerializableElement(serialDesc, 40, String.serializer(), bundleOnly)
                if (output.shouldEncodeElementDefault(serialDesc, 41) || imageattrs != listOf<ImageAttrs>())
                    output.encodeNullableSerializableElement(serialDesc, 41, ListSerializer(ImageAttrs.serializer()), imageattrs)
                if (output.shouldEncodeElementDefault(serialDesc, 42) || sourceFilter != null)
                    output.encodeNullableSerializableElement(serialDesc, 42, SourceFilter.serializer(), sourceFilter)
                // Index 43 is the last element. Adding a property means appending a block here
                // with index 44 and updating, in the same position, the constructor, the
                // descriptor, both decode branches, the constructor call in deserialize and
                // childSerializers.
                if (output.shouldEncodeElementDefault(serialDesc, 43) || description != null)
                    output.encodeNullableSerializableElement(serialDesc, 43, String.serializer(), description)
            }
        }
    }

    // Because this object implements GeneratedSerializer, formats can call childSerializers as
    // well as the descriptor, serialize and deserialize. It holds no state, so one instance serves
    // every MediaObject.
    object MediaObjectSerializer : GeneratedSerializer<MediaObject> {
        // Every element is optional and also accepts the JSON names listed with it when decoding.
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor(
            "io.dyte.media.handlers.sdp.MediaObject"
        ) {
            // Each element call gives the name, the nullable descriptor of the value's serializer,
            // the annotations and isOptional set to true. Optional means that a missing key is not
            // an error during decoding, and the matching local keeps its default. Element 0 also
            // carries a JsonNames annotation, so Json can map its alternative key to index 0.
            element("candidates", ListSerializer(Candidate.serializer()).nullable.descriptor, listOf(JsonNames("candiates")), true)
            element("iceUfrag", String.serializer().nullable.descriptor, listOf(JsonNames("iceUfrag")), true)
            element("icePwd", String.serializer().nullable.descriptor, listOf(JsonNames("icePwd")), true)
            // Here the JsonNames entry differs from the element name, so Json can map either key
            // to index 3 when decoding.
            element("endOfCandidates", String.serializer().nullable.descriptor, listOf(JsonNames("endOfCandiates")), true)
            element("iceOptions", String.serializer().nullable.descriptor, listOf(JsonNames("iceOptions")), true)

            element("setup", String.serializer().nullable.descriptor, listOf(JsonNames("setup")), true)

            element("mid", String.serializer().nullable.descriptor, listOf(JsonNames("mid")), true)
            element("port", Int.serializer().nullable.descriptor, listOf(JsonNames("port")), true)

            // The element descriptor comes from Direction's own serializer made nullable. Its
            // kind, for example enum, follows that serializer.
            element("direction", Direction.serializer().nullable.descriptor, listOf(JsonNames("direction")), true)
            // List elements use the nullable form of ListSerializer's descriptor, so a format can
            // report a null value at this index. On decode a null replaces the empty-list default.
            element("rtp", ListSerializer(Rtp.serializer()).nullable.descriptor, listOf(JsonNames("rtp")), true)
            element("fmtp", ListSerializer(Fmtp.serializer()).nullable.descriptor, listOf(JsonNames("fmtp")), true)

            element("type", String.serializer().nullable.descriptor, listOf(JsonNames("type")), true)
            element("protocol", String.serializer().nullable.descriptor, listOf(JsonNames("protocol")), true)
            element("payloads", String.serializer().nullable.descriptor, listOf(JsonNames("payloads")), true)

            element("connection", Connection.serializer().nullable.descriptor, listOf(JsonNames("connection")), true)
            element("rtcp", Rtcp.serializer().nullable.descriptor, listOf(JsonNames("rtcp")), true)

            element("ext", ListSerializer(Extmap.serializer()).nullable.descriptor, listOf(JsonNames("ext")), true)
            element("msid", String.serializer().nullable.descriptor, listOf(JsonNames("msid")), true)
            element("rtcpMux", String.serializer().nullable.descriptor, listOf(JsonNames("rtcpMux")), true)
            element("rtcpFb", ListSerializer(RtcpFeedback.serializer()).nullable.descriptor, listOf(JsonNames("rtcpFb")), true)

            element("ssrcs", ListSerializer(Ssrc.serializer()).nullable.descriptor, listOf(JsonNames("ssrcs")), true)
            element("ssrcGroups", ListSerializer(SsrcGroup.serializer()).nullable.descriptor, listOf(JsonNames("ssrcGroups")), true)
            element("simulcast", Simulcast.serializer().nullable.descriptor, listOf(JsonNames("simulcast")), true)
            // The element name "simulcast_03" differs from the property name simulcast03. Json
            // therefore reads and writes the underscored key, and nothing in this file maps the
            // bare property name.
            element("simulcast_03", Simulcast03.serializer().nullable.descriptor, listOf(JsonNames("simulcast_03")), true)
            element("rids", ListSerializer(Rid.serializer()).nullable.descriptor, listOf(JsonNames("rids")), true)
            // A nullable Boolean descriptor allows true, false or null at index 25. Decoding
            // passes along whatever the format yields, without changing it.
            element("extmapAllowMixed", Boolean.serializer().nullable.descriptor, listOf(JsonNames("extmapAllowMixed")), true)

            element("rtcpRsize", String.serializer().nullable.descriptor, listOf(JsonNames("rtcpRsize")), true)
            element("sctpPort", Int.serializer().nullable.descriptor, listOf(JsonNames("sctpPort")), true)
            element("maxMessageSize", Int.serializer().nullable.descriptor, listOf(JsonNames("maxMessageSize")), true)
            element("sctpmap", Sctpmap.serializer().nullable.descriptor, listOf(JsonNames("sctpmap")), true)
            element("xGoogleFlag", String.serializer().nullable.descriptor, listOf(JsonNames("xGoogleFlag")), true)

            element("fingerprint", Fingerprint.serializer().nullable.descriptor, listOf(JsonNames("fingerprint")), true)
            element("rtcpFbTrrInt", ListSerializer(RtcpFbTrrInt.serializer()).nullable.descriptor, listOf(JsonNames("rtcpFbTrrInt")), true)
            element("crypto", ListSerializer(Crypto.serializer()).nullable.descriptor, listOf(JsonNames("crypto")), true)
            // The descriptor lists 44 elements, in the same order as the constructor. Element
            // indices follow insertion order, so moving a line here renumbers every later element.
            element("invalid", ListSerializer(Invalid.serializer()).nullable.descriptor, listOf(JsonNames("invalid")), true)

            element("ptime", Int.serializer().nullable.descriptor, listOf(JsonNames("ptime")), true)
            element("maxptime", Int.serializer().nullable.descriptor, listOf(JsonNames("maxptime")), true)
            element("label", String.serializer().nullable.descriptor, listOf(JsonNames("label")), true)
            element("bandwidth", ListSerializer(Bandwidth.serializer()).nullable.descriptor, listOf(JsonNames("bandwidth")), true)
            element("framerate", String.serializer().nullable.descriptor, listOf(JsonNames("framerate")), true)
            element("bundleOnly", String.serializer().nullable.descriptor, listOf(JsonNames("bundleOnly")), true)
            element("imageattrs", ListSerializer(ImageAttrs.serializer()).nullable.descriptor, listOf(JsonNames("imageattrs")), true)
            element("sourceFilter", SourceFilter.serializer().nullable.descriptor, listOf(JsonNames("sourceFilter")), true)
            // Description is the final element, index 43. The else branch in deserialize treats
            // any index above it as unknown.
            element("description", String.serializer().nullable.descriptor, listOf(JsonNames("description")), true)
        }

        /**
         * Decoding begins a structure, reads elements into locals and ends the structure. It then
         * builds the object in a single constructor call, so a partly filled MediaObject is never
         * visible. If any element read throws, the exception leaves this method without
         * endStructure being called.
         */
        override fun deserialize(decoder: Decoder): MediaObject {
            val descriptor: SerialDescriptor = descriptor
            // The returned composite decoder must be used for every element read, and endStructure
            // must be called on it after the last read.
            val composite: CompositeDecoder = decoder.beginStructure(descriptor)

            // Locals start at the property defaults so that absent elements keep them.
            var candidates: List<Candidate>? = listOf()
            var iceUfrag: String? = null
            var icePwd: String? = null
            var endOfCandidates: String? = null
            var iceOptions: String? = null
            var setup: String? = null
            var mid: String? = null
            var port: Int? = null
            var direction: rtc.sdp.Direction? = null

            // The locals are typed List so they can take the decoder's result, yet they start as
            // mutable lists. This way the cast to MutableList at construction also covers a key
            // that never appears.
            var rtp: List<Rtp>? = mutableListOf()
            var fmtp: List<Fmtp>? = mutableListOf()

            var type: String? = null
            var protocol: String? = null
            var payloads: String? = null

            var connection: Connection? = null
            var rtcp: Rtcp? = null

            var ext: List<Extmap>? = mutableListOf()
            var msid: String? = null
            var rtcpMux: String? = null
            var rtcpFb: List<RtcpFeedback>? = mutableListOf()

            var ssrcs: List<Ssrc>? = mutableListOf()
            var ssrcGroups: List<SsrcGroup>? = mutableListOf()
            var simulcast: Simulcast? = null
            var simulcast03: Simulcast03? = null
            var rids: List<Rid>? = mutableListOf()
            // This false matches the constructor default, so a missing key decodes to false. An
            // explicit null in the input decodes to null instead.
            var extmapAllowMixed: Boolean? = false
            var rtcpRsize: String? = null
            var sctpPort: Int? = null
            var maxMessageSize: Int? = null
            var sctpmap: Sctpmap? = null
            var xGoogleFlag: String? = null

            var fingerprint: Fingerprint? = null
            var rtcpFbTrrInt: List<RtcpFbTrrInt>? = listOf()
            var crypto: List<Crypto>? = listOf()
            var invalid: List<Invalid>? = listOf()

            var ptime: Int? = null
            var maxptime: Int? = null
            var label: String? = null
            var bandwidth: List<Bandwidth>? = listOf()
            var framerate: String? = null
            var bundleOnly: String? = null
            var imageattrs: List<ImageAttrs>? = listOf()
            var sourceFilter: SourceFilter? = null
            var description: String? = null

            // This holds the element index from the format in the non-sequential branch. Valid
            // values are 0 to 43 or DECODE_DONE.
            var input: Int
            // A format returns true here only when it promises to supply every element in index
            // order. In that case the decoder reads indices 0 to 43 straight through, without
            // asking for an index. Json is known to return false, so it always takes the loop in
            // the else branch.
            if (composite.decodeSequentially()) {
                // In this branch, the order of the calls is the wire order. Each call must use the
                // next index and the serializer that the descriptor declares for it, or values are
                // read into the wrong property.
                candidates =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        0,
                        ListSerializer(Candidate.serializer()),
                        candidates
                    )
                iceUfrag =
                    composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), iceUfrag)
                icePwd =
                    composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), icePwd)
                endOfCandidates =
                    composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), endOfCandidates)
                iceOptions =
                    composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), iceOptions)
                setup =
                    composite.decodeNullableSerializableElement(descriptor, 5, String.serializer(), setup)
                // Each call passes the current local as the previous value and stores whatever the
                // decoder returns in that local.
                mid = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), mid)
                port = composite.decodeNullableSerializableElement(descriptor, 7, Int.serializer(), port)
                direction =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        8,
                        Direction.serializer(),
                        direction
                    )
                rtp = composite.decodeNullableSerializableElement(
                    descriptor,
                    9,
                    ListSerializer(Rtp.serializer()),
                    rtp
                )
                fmtp = composite.decodeNullableSerializableElement(
                    descriptor,
                    10,
                    ListSerializer(Fmtp.serializer()),
                    fmtp
                )
                type = composite.decodeNullableSerializableElement(descriptor, 11, String.serializer(), type)
                protocol =
                    composite.decodeNullableSerializableElement(descriptor, 12, String.serializer(), protocol)
                payloads =
                    composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), payloads)
                connection = composite.decodeNullableSerializableElement(
                    descriptor,
                    14,
                    Connection.serializer(),
                    connection
                )
                rtcp = composite.decodeNullableSerializableElement(
                    descriptor,
                    15,
                    Rtcp.serializer(),
                    rtcp
                )

                // Index 16 is read here in sequence, just like the other indices. A null at this
                // position makes ext null rather than an empty list.
                ext = composite.decodeNullableSerializableElement(
                    descriptor,
                    16,
                    ListSerializer(Extmap.serializer()),
                    ext
                )
                msid = composite.decodeNullableSerializableElement(descriptor, 17, String.serializer(), msid)
                rtcpMux =
                    composite.decodeNullableSerializableElement(descriptor, 18, String.serializer(), rtcpMux)
                rtcpFb =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        19,
                        ListSerializer(RtcpFeedback.serializer()),
                        rtcpFb
                    )
                ssrcs =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        20,
                        ListSerializer(Ssrc.serializer()),
                        ssrcs
                    )

                ssrcGroups =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        21,
                        ListSerializer(SsrcGroup.serializer()),
                        ssrcGroups
                    )
                simulcast =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        22,
                        Simulcast.serializer(),
                        simulcast
                    )

                simulcast03 =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        23,
                        Simulcast03.serializer(),
                        simulcast03
                    )
                rids = composite.decodeNullableSerializableElement(
                    descriptor,
                    24,
                    ListSerializer(Rid.serializer()),
                    rids
                )
                // With sequential decoding, every one of the 44 elements is read, so no local in
                // this branch keeps its starting default unless the format supplies that same
                // value.
                extmapAllowMixed =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        25,
                        Boolean.serializer(),
                        extmapAllowMixed
                    )

                rtcpRsize =
                    composite.decodeNullableSerializableElement(descriptor, 26, String.serializer(), rtcpRsize)
                sctpPort = composite.decodeNullableSerializableElement(descriptor, 27, Int.serializer(), sctpPort)
                maxMessageSize =
                    composite.decodeNullableSerializableElement(descriptor, 28, Int.serializer(), maxMessageSize)

                sctpmap =
                    composite.decodeNullableSerializableElement(descriptor, 29, Sctpmap.serializer(), sctpmap)
                xGoogleFlag =
                    composite.decodeNullableSerializableElement(descriptor, 30, String.serializer(), xGoogleFlag)
                fingerprint =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        31,
                        Fingerprint.serializer(),
                        fingerprint
                    )
                rtcpFbTrrInt = composite.decodeNullableSerializableElement(
                    descriptor,
                    32,
                    ListSerializer(RtcpFbTrrInt.serializer()),
                    rtcpFbTrrInt
                )
                crypto = composite.decodeNullableSerializableElement(
                    descriptor,
                    33,
                    ListSerializer(Crypto.serializer()),
                    crypto
                )
                invalid =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        34,
                        ListSerializer(Invalid.serializer()),
                        invalid
                    )

                ptime = composite.decodeNullableSerializableElement(descriptor, 35, Int.serializer(), ptime)
                maxptime =
                    composite.decodeNullableSerializableElement(descriptor, 36, Int.serializer(), maxptime)

                label =
                    composite.decodeNullableSerializableElement(descriptor, 37, String.serializer(), label)
                bandwidth =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        38,
                        ListSerializer(Bandwidth.serializer()),
                        bandwidth
                    )
                framerate =
                    composite.decodeNullableSerializableElement(descriptor, 39, String.serializer(), framerate)
                bundleOnly =
                    composite.decodeNullableSerializableElement(descriptor, 40, String.serializer(), bundleOnly)
                imageattrs =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        41,
                        ListSerializer(ImageAttrs.serializer()),
                        imageattrs
                    )
                sourceFilter =
                    composite.decodeNullableSerializableElement(
                        descriptor,
                        42,
                        SourceFilter.serializer(),
                        sourceFilter
                    )
                // After the last sequential read, control goes straight to endStructure, and the
                // loop below is not used.
                description =
                    composite.decodeNullableSerializableElement(descriptor, 43, String.serializer(), description)

            } else {
                // This loop asks the format which element comes next, in whatever order the input
                // holds. For example, input of {"mid":"0","port":9} yields 6, then 7, then
                // DECODE_DONE, so only mid and port change.
                loop@ while (true) {
                    // The format maps each key to an index through the descriptor, including any
                    // JsonNames alternatives. It then returns that index or DECODE_DONE once the
                    // structure has no more elements.
                    input = composite.decodeElementIndex(descriptor)
                    when (input) {
                        // DECODE_DONE is the only way out of the loop other than an exception. It
                        // means the format has no more elements for this structure.
                        DECODE_DONE -> {
                            break@loop
                        }
                        // If an index appears twice, its branch runs twice and the second result
                        // replaces the local. The loop keeps no record of which indices it has
                        // already seen.
                        0 -> {
                            candidates = composite.decodeNullableSerializableElement(
                                descriptor,
                                0,
                                ListSerializer(Candidate.serializer()),
                                candidates
                            )
                        }
                        1 -> {
                            iceUfrag =
                                composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), iceUfrag)
                        }
                        2 -> {
                            icePwd =
                                composite.decodeNullableSerializableElement(descriptor, 2, String.serializer(), icePwd)
                        }
                        3 -> {
                            endOfCandidates = composite.decodeNullableSerializableElement(
                                descriptor, 3, String.serializer(), endOfCandidates
                            )
                        }
                        4 -> {
                            iceOptions =
                                composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), iceOptions)
                        }

                        5 -> {
                            setup = composite.decodeNullableSerializableElement(descriptor, 5, String.serializer(), setup)
                        }
                        6 -> {
                            mid = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), mid)
                        }
                        7 -> {
                            port = composite.decodeNullableSerializableElement(descriptor, 7, Int.serializer(), port)
                        }
                        // Direction values are decoded with rtc.sdp.Direction's serializer. That
                        // serializer's own exception passes through unchanged when it rejects the
                        // input.
                        8 -> {
                            direction =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    8,
                                    Direction.serializer(),
                                    direction
                                )
                        }
                        9 -> {
                            rtp = composite.decodeNullableSerializableElement(
                                descriptor,
                                9,
                                ListSerializer(Rtp.serializer()),
                                rtp
                            )
                        }
                        10 -> {
                            fmtp = composite.decodeNullableSerializableElement(
                                descriptor, 10, ListSerializer(Fmtp.serializer()), fmtp
                            )
                        }
                        11 -> {
                            type = composite.decodeNullableSerializableElement(descriptor, 11, String.serializer(), type)
                        }
                        12 -> {
                            protocol =
                                composite.decodeNullableSerializableElement(descriptor, 12, String.serializer(), protocol)
                        }
                        13 -> {
                            payloads =
                                composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), payloads)
                        }
                        14 -> {
                            connection = composite.decodeNullableSerializableElement(
                                descriptor,
                                14,
                                Connection.serializer(),
                                connection
                            )
                        }
                        15 -> {
                            rtcp = composite.decodeNullableSerializableElement(
                                descriptor,
                                15,
                                Rtcp.serializer(),
                                rtcp
                            )
                        }
                        // A list decoded here reaches the constructor through the MutableList
                        // cast, and elements not in the input keep the mutable empty list assigned
                        // at declaration.
                        16 -> {
                            ext = composite.decodeNullableSerializableElement(
                                descriptor,
                                16,
                                ListSerializer(Extmap.serializer()),
                                ext
                            )
                        }
                        17 -> {
                            msid = composite.decodeNullableSerializableElement(descriptor, 17, String.serializer(), msid)
                        }
                        18 -> {
                            rtcpMux =
                                composite.decodeNullableSerializableElement(descriptor, 18, String.serializer(), rtcpMux)
                        }

                        19 -> {
                            rtcpFb =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    19,
                                    ListSerializer(RtcpFeedback.serializer()),
                                    rtcpFb
                                )
                        }
                        20 -> {
                            ssrcs =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    20,
                                    ListSerializer(Ssrc.serializer()),
                                    ssrcs
                                )
                        }

                        21 -> {
                            ssrcGroups =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    21,
                                    ListSerializer(SsrcGroup.serializer()),
                                    ssrcGroups
                                )
                        }
                        22 -> {
                            simulcast =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    22,
                                    Simulcast.serializer(),
                                    simulcast
                                )
                        }
                        // The index is 23, which Json reaches through the key "simulcast_03" and
                        // not through the property name.
                        23 -> {
                            simulcast03 =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    23,
                                    Simulcast03.serializer(),
                                    simulcast03
                                )
                        }
                        24 -> {
                            rids = composite.decodeNullableSerializableElement(
                                descriptor,
                                24,
                                ListSerializer(Rid.serializer()),
                                rids
                            )
                        }
                        // Whatever the format decodes at index 25, true, false or null, is kept as
                        // it is. Only an absent key leaves the starting false.
                        25 -> {
                            extmapAllowMixed =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    25,
                                    Boolean.serializer(),
                                    extmapAllowMixed
                                )
                        }

                        26 -> {
                            rtcpRsize =
                                composite.decodeNullableSerializableElement(descriptor, 26, String.serializer(), rtcpRsize)
                        }
                        27 -> {
                            sctpPort =
                                composite.decodeNullableSerializableElement(descriptor, 27, Int.serializer(), sctpPort)
                        }
                        28 -> {
                            maxMessageSize =
                                composite.decodeNullableSerializableElement(descriptor, 28, Int.serializer(), maxMessageSize)
                        }
                        29 -> {
                            sctpmap = composite.decodeNullableSerializableElement(
                                descriptor,
                                29,
                                Sctpmap.serializer(),
                                sctpmap
                            )
                        }
                        30 -> {
                            xGoogleFlag =
                                composite.decodeNullableSerializableElement(descriptor, 30, String.serializer(), xGoogleFlag)
                        }
                        31 -> {
                            fingerprint =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    31,
                                    Fingerprint.serializer(),
                                    fingerprint
                                )
                        }
                        32 -> {
                            rtcpFbTrrInt = composite.decodeNullableSerializableElement(
                                descriptor,
                                32,
                                ListSerializer(RtcpFbTrrInt.serializer()),
                                rtcpFbTrrInt
                            )
                        }
                        33 -> {
                            crypto = composite.decodeNullableSerializableElement(
                                descriptor, 33, ListSerializer(Crypto.serializer()), crypto
                            )
                        }
                        // The invalid list is read like the other lists. Its entries are left as
                        // decoded, and nothing here filters them.
                        34 -> {
                            invalid =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    34,
                                    ListSerializer(Invalid.serializer()),
                                    invalid
                                )
                        }
                        35 -> {
                            ptime = composite.decodeNullableSerializableElement(descriptor, 35, Int.serializer(), ptime)
                        }
                        36 -> {
                            maxptime =
                                composite.decodeNullableSerializableElement(descriptor, 36, Int.serializer(), maxptime)
                        }
                        37 -> {
                            label = composite.decodeNullableSerializableElement(descriptor, 37, String.serializer(), label)
                        }
                        38 -> {
                            bandwidth =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    38,
                                    ListSerializer(Bandwidth.serializer()),
                                    bandwidth
                                )
                        }
                        39 -> {
                            framerate =
                                composite.decodeNullableSerializableElement(descriptor, 39, String.serializer(), framerate)
                        }
                        40 -> {
                            bundleOnly =
                                composite.decodeNullableSerializableElement(descriptor, 40, String.serializer(), bundleOnly)
                        }
                        41 -> {
                            imageattrs =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    41,
                                    ListSerializer(ImageAttrs.serializer()),
                                    imageattrs
                                )
                        }
                        42 -> {
                            sourceFilter =
                                composite.decodeNullableSerializableElement(
                                    descriptor,
                                    42,
                                    SourceFilter.serializer(),
                                    sourceFilter
                                )
                        }
                        // Index 43 is the highest. Any index the format reports that matches no
                        // branch, such as one above 43 or an unknown-name marker, falls to the
                        // else branch below and ends decoding with a SerializationException.
                        43 -> {
                            description = composite.decodeNullableSerializableElement(
                                descriptor,
                                43,
                                String.serializer(),
                                description
                            )
                        }

                        else -> throw SerializationException("An unknown field for index $input")
                    }
                }
            }
            // Closing the structure lets the format finish the object, such as consuming its
            // closing token. This is why it comes after both branches and before construction.
            composite.endStructure(descriptor)

            // Arguments are positional and must follow constructor order. The list locals are
            // typed List, but the constructor wants MutableList, so rtp, fmtp, ext, rtcpFb, ssrcs,
            // ssrcGroups and rids are cast. The lists that stay as List in the class pass without
            // a cast.
            return MediaObject(
                candidates,
                iceUfrag,
                icePwd,
                endOfCandidates,
                iceOptions,
                setup,
                mid,
                port,
                direction,
                rtp as MutableList<Rtp>?,
                fmtp as MutableList<Fmtp>?,
                type,
                protocol,
                payloads,
                connection,
                rtcp,
                ext as MutableList<Extmap>?,
                msid,
                rtcpMux,
                rtcpFb as MutableList<RtcpFeedback>?,
                ssrcs as MutableList<Ssrc>?,
                ssrcGroups as MutableList<SsrcGroup>?,
                simulcast,
                simulcast03,
                rids as MutableList<Rid>?,
                extmapAllowMixed,
                rtcpRsize,
                sctpPort,
                maxMessageSize,
                sctpmap,
                xGoogleFlag,
                fingerprint,
                rtcpFbTrrInt,
                crypto,
                invalid,
                ptime, maxptime, label, bandwidth, framerate, bundleOnly, imageattrs,
                sourceFilter, description
            )

        }

        /**
         * Encoding opens a structure with the same descriptor used for decoding, delegates element
         * writing to the companion's writeSelf and then closes the structure. The indices
         * therefore match both ways.
         */
        override fun serialize(encoder: Encoder, value: MediaObject) {
            val descriptor: SerialDescriptor = descriptor
            // Every element write in writeSelf goes through this composite encoder. It must stay
            // open until writeSelf returns.
            val output: CompositeEncoder = encoder.beginStructure(descriptor)

            // The writing lives in the companion rather than in this object. Code holding a
            // CompositeEncoder and this descriptor can call writeSelf directly, as long as it
            // wraps the call in begin and end structure.
            MediaObject.writeSelf(
                value,
                output,
                descriptor
            )
            // Closing the structure after writeSelf lets the format finish the object. Without
            // this call, formats such as Json would leave it incomplete.
            output.endStructure(descriptor)
        }

        /**
         * These serializers describe the value type at each index, in the same order as the
         * descriptor. Formats and tools that inspect a GeneratedSerializer can then find an
         * element's serializer by its index.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            // Every entry is the nullable form, matching the nullable properties and descriptor
            // elements. Entry n must stay the serializer used for index n in writeSelf and
            // deserialize. For example, entry 8 is Direction's and entry 25 is Boolean's.
            return arrayOf(
                ListSerializer(Candidate.serializer()).nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                Int.serializer().nullable,
                Direction.serializer().nullable,
                ListSerializer(Rtp.serializer()).nullable,
                ListSerializer(Fmtp.serializer()).nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                Connection.serializer().nullable,
                Rtcp.serializer().nullable,
                ListSerializer(Extmap.serializer()).nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                ListSerializer(RtcpFeedback.serializer()).nullable,
                ListSerializer(Ssrc.serializer()).nullable,
                ListSerializer(SsrcGroup.serializer()).nullable,
                Simulcast.serializer().nullable,
                Simulcast03.serializer().nullable,
                ListSerializer(Rid.serializer()).nullable,
                Boolean.serializer().nullable,
                String.serializer().nullable,
                Int.serializer().nullable,
                Int.serializer().nullable,
                Sctpmap.serializer().nullable,
                String.serializer().nullable,
                Fingerprint.serializer().nullable,
                ListSerializer(RtcpFbTrrInt.serializer()).nullable,
                ListSerializer(Crypto.serializer()).nullable,
                ListSerializer(Invalid.serializer()).nullable,
                Int.serializer().nullable,
                Int.serializer().nullable,
                String.serializer().nullable,
                ListSerializer(Bandwidth.serializer()).nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                ListSerializer(ImageAttrs.serializer()).nullable,
                SourceFilter.serializer().nullable,
                String.serializer().nullable
            )
        }


    }


}
