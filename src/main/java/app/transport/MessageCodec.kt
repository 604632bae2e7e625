package app.transport

import messages.Message

class MessageCodec {

    /**
     * Stateless wrappers around Message.adapter, called through the companion without an instance.
     */
    companion object {
        fun decode(message: ByteArray): Message {
            return Message.adapter.decode(message)
        }

        fun encode(message: Message): ByteArray {
            return Message.adapter.encode(message)
        }
    }
}
