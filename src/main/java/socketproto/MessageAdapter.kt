package socketproto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import kotlin.reflect.KClass

/**
 * The Wire adapter of a socket service message that the project writes by hand: write puts each
 * field with its tag, decode reads them back by tag. parseFrom is the name some callers give decode.
 */
abstract class MessageAdapter<M : Any>(type: KClass<M>) : ProtoAdapter<M>(FieldEncoding.LENGTH_DELIMITED, type) {
    abstract fun write(writer: ProtoWriter, value: M)

    override fun encodedSize(value: M): Int = okio.Buffer().also { write(ProtoWriter(it), value) }.size.toInt()

    override fun encode(writer: ProtoWriter, value: M) = write(writer, value)

    override fun redact(value: M): M = value

    fun parseFrom(bytes: ByteArray): M = decode(bytes)
}
