/*
 * This is the base adapter for the data-class messages of this package. A subclass supplies only
 * write and read, and the encoding, decoding and size are all derived from those two, so the size
 * can never disagree with the written bytes.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.Syntax
import okio.Buffer
import kotlin.reflect.KClass

/**
 * The protobuf adapter of one media message of media/client_edge.proto: [write] puts each field
 * that differs from its proto3 default, [read] takes one tag's value.
 */
abstract class EdgeAdapter<M : Any>(type: KClass<M>, name: String) : ProtoAdapter<M>(
    FieldEncoding.LENGTH_DELIMITED, type, "type.googleapis.com/$name", Syntax.PROTO_3, null, "media/client_edge.proto"
) {
    abstract fun write(writer: ProtoWriter, value: M)

    abstract fun read(reader: ProtoReader): M

    /**
     * The size is found by encoding into a throwaway buffer, so a nested message is encoded once
     * to size it and again to write it.
     */
    override fun encodedSize(value: M): Int = Buffer().also { write(ProtoWriter(it), value) }.size.toInt()

    override fun encode(writer: ProtoWriter, value: M) = write(writer, value)

    override fun decode(reader: ProtoReader): M = read(reader)

    override fun redact(value: M): M = value

    companion object {
        /**
         * Null and empty strings are both left off the wire, so either one reads back as the
         * field's default.
         */
        fun string(writer: ProtoWriter, tag: Int, value: String?) {
            if (!value.isNullOrEmpty()) STRING.encodeWithTag(writer, tag, value)
        }

        fun bool(writer: ProtoWriter, tag: Int, value: Boolean) {
            if (value) BOOL.encodeWithTag(writer, tag, true)
        }

        /**
         * A null message is skipped, but an empty non-null one is still written as a zero-length
         * field and decodes as non-null.
         */
        fun <T : Any> message(writer: ProtoWriter, tag: Int, adapter: ProtoAdapter<T>, value: T?) {
            if (value != null) adapter.encodeWithTag(writer, tag, value)
        }
    }
}
