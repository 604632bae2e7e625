package app.waitlist

/**
 * Holds at most one subscriber; a second attach is refused until the current one detaches.
 */
abstract class SubscriberSlot {
    protected var subscriber: SubscriberCallbacks? = null
        private set

    /** The attached subscriber, for subclasses whose parameters shadow the property. */
    protected fun subscriber(): SubscriberCallbacks? = subscriber

    /**
     * @return true if there was no subscriber and this one was added, false otherwise
     */
    open fun attach(subscriber: SubscriberCallbacks): Boolean {
        if (this.subscriber == null) {
            this.subscriber = subscriber
            return true
        }

        return false
    }

    /**
     * @return true if this subscriber was the attached one and has been removed, false otherwise
     */
    open fun detach(subscriber: SubscriberCallbacks): Boolean {
        // Matched with ==, so a different subscriber leaves the slot unchanged.
        if (this.subscriber == subscriber) {
            this.subscriber = null
            return true
        }
        return false
    }

    interface SubscriberCallbacks {
        fun onAccepted()
        fun onRejected()
    }
}
