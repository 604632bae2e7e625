package app.transport

import socketproto.SocketMessage

class MessageCodec {

    /**
     * Stateless wrappers around SocketMessage.adapter, called through the companion without an instance.
     */
    companion object {
        fun decode(message: ByteArray): SocketMessage {
            return SocketMessage.adapter.decode(message)
        }

        fun encode(message: SocketMessage): ByteArray {
            return SocketMessage.adapter.encode(message)
        }
    }
}
