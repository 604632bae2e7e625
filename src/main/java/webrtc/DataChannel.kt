/*
 * Wraps a native data channel and turns its state and message callbacks into flows. The open and
 * close flows replay their latest signal to late collectors. The error and message flows only
 * buffer: a value emitted while nobody collects is dropped, and one emitted past a full buffer is
 * lost.
 */
package webrtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import webrtc.engine.NativeDataChannel

/** A data channel of a peer connection. */
class DataChannel internal constructor(private val native: NativeDataChannel) {
    val id: Int get() = native.id
    val label: String get() = native.label
    val isOpen: Boolean get() = native.state == "open"

    private val opened = MutableSharedFlow<Unit>(replay = 1)
    private val closed = MutableSharedFlow<Unit>(replay = 1)
    private val errors = MutableSharedFlow<Throwable>(extraBufferCapacity = 16)
    private val messages = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)

    init {
        native.onStateChange = { state ->
            when (state) {
                "open" -> opened.tryEmit(Unit)
                "closed" -> closed.tryEmit(Unit)
            }
        }
        native.onMessage = { messages.tryEmit(it) }
        // The state callback reports only changes, so without this a channel that is already open
        // when wrapped would never emit on onOpen.
        if (native.state == "open") opened.tryEmit(Unit)
    }

    fun onOpen(): Flow<Unit> = opened
    fun onClose(): Flow<Unit> = closed
    fun onError(): Flow<Throwable> = errors
    fun onMessage(): Flow<ByteArray> = messages

    fun open() = native.open()

    /**
     * A false result is also pushed to onError as an IllegalStateException rather than thrown, so
     * callers see it either by the return value or on that flow.
     */
    fun send(data: ByteArray): Boolean = native.send(data).also {
        if (!it) errors.tryEmit(IllegalStateException("Data channel $label is not open"))
    }

    fun close() = native.close()
}
