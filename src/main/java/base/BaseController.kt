package base

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds a controller's listeners and hands each event to all of them, in the order they were
 * added. dispatch, notifyListeners and emitEvent are the names its callers use for that one call;
 * each can be overridden on its own.
 */
open class BaseController<L> {
    private val listeners = CopyOnWriteArrayList<L>()

    open fun addListener(listener: L) {
        listeners.addIfAbsent(listener)
    }

    open fun removeListener(listener: L) {
        listeners.remove(listener)
    }

    open fun dispatch(event: (L) -> Unit) {
        listeners.forEach(event)
    }

    open fun notifyListeners(event: (L) -> Unit) {
        listeners.forEach(event)
    }

    open fun emitEvent(event: (L) -> Unit) {
        listeners.forEach(event)
    }
}
