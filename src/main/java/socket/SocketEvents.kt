package socket

import events.InboundEvent
import meeting.signaling.WebSocketEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The room node socket's listeners: connection state to every connection listener, each message to the handlers of its event. */
class SocketEvents {
    private val connectionListeners = CopyOnWriteArrayList<SocketIoListener>()
    private val messageListeners = ConcurrentHashMap<WebSocketEvent, CopyOnWriteArrayList<SocketEventHandler>>()

    fun updateState(state: SocketIoEvent) {
        connectionListeners.forEach { it.onEvent(state) }
    }

    suspend fun dispatchMessage(message: InboundEvent) {
        messageListeners[message.event]?.forEach { it.handle(message) }
    }

    fun addConnectionListener(listener: SocketIoListener) {
        connectionListeners += listener
    }

    fun addMessageEventListener(event: WebSocketEvent, listener: SocketEventHandler) {
        messageListeners.getOrPut(event) { CopyOnWriteArrayList() } += listener
    }
}
