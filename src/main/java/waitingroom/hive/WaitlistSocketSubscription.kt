/*
 * Passes socket messages about this participant's waiting request to the subscriber held by the
 * slot. The socket listener is registered for the accepted and rejected message ids when a
 * subscriber is attached while the slot is empty. It is removed when the current subscriber
 * detaches. A message with either id becomes an onAccepted or onRejected call on whoever is
 * subscribed when it arrives.
 */
package waitingroom.hive

import socketservice.SocketMessageListener
import socketservice.SocketEvent as SocketMessages
import socketservice.SocketService
import app.waitlist.SubscriberSlot
import app.waitlist.SubscriberSlot.SubscriberCallbacks

class WaitlistSocketSubscription(
    private val socketService: SocketService
) : SubscriberSlot() {
    private val socketListener = object : SocketMessageListener {
        override fun onMessage(eventId: Int, from: String, data: ByteArray?) {
            handleSocketEvent(eventId, data)
        }
    }

    override fun attach(subscriber: SubscriberCallbacks): Boolean {
        // Socket registration is skipped while a subscriber is already set, so attaching again
        // does not register the listener a second time.
        if (subscriber() == null) {
            socketService.addListener(
                SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_ACCEPTED.id,
                socketListener
            )
            socketService.addListener(
                SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_REJECTED.id,
                socketListener
            )
        }
        return super.attach(subscriber)
    }

    override fun detach(subscriber: SubscriberCallbacks): Boolean {
        // Only detaching the current subscriber unregisters the socket listener; detaching any
        // other object leaves the registration in place.
        if (subscriber() == subscriber) {
            socketService.removeListener(
                SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_ACCEPTED.id,
                socketListener
            )
            socketService.removeListener(
                SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_REJECTED.id,
                socketListener
            )
        }
        return super.detach(subscriber)
    }

    /**
     * Sender and payload are ignored, other event ids have no effect, and with no subscriber the
     * call does nothing.
     */
    private fun handleSocketEvent(eventId: Int, data: ByteArray?) {
        when (eventId) {
            SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_ACCEPTED.id -> {
                subscriber()?.onAccepted()
            }

            SocketMessages.WaitingRoomMessage.WAITING_ROOM_REQUEST_REJECTED.id -> {
                subscriber()?.onRejected()
            }
        }
    }
}
