package io.dyte.core.media

/** One video frame on its way to the encoder: its size, rotation, capture time and pixels. */
class MediaFrame(val width: Int, val height: Int, val rotation: Int, val timestampNs: Long, val data: ByteArray)
