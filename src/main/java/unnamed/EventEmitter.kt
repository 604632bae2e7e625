/*
 * Dispatches named events to three listener sets: persistent ones, one-shot ones dropped after
 * their first emit, and catch-all ones that receive every event name. emit calls them in that
 * order; on and once register, off removes.
 */
package unnamed

import observability.Logger

open class EventEmitter {
  private val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()
  private val onceListeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()
  private val catchAllListeners = mutableListOf<(String, Any?) -> Unit>()

  fun clear() {
    listeners.clear()
    onceListeners.clear()
    catchAllListeners.clear()
  }

  open fun emit(event: String, args: Any? = null) {
    // Snapshot, so a listener that calls on or off during dispatch does not modify the list being
    // iterated.
    val listenersCopy = (listeners[event] ?: emptyList()).toList()
    Logger.debug("${listenersCopy.size} event listeners registered for $event")
    listenersCopy.forEach {
      it.invoke(args)
    }
    // Removed before invoking, so each one-shot listener fires at most once.
    onceListeners.remove(event)?.forEach {
      it.invoke(args)
    }
    catchAllListeners.forEach {
      it.invoke(event, args)
    }
  }

  fun off(event: String, listener: ((Any?) -> Unit)?) {
    if (listener != null) {
      listeners[event]?.remove(listener)
      onceListeners[event]?.remove(listener)
      if (listeners[event]?.isEmpty() == true) {
        listeners.remove(event)
      }
      if (onceListeners[event]?.isEmpty() == true) {
        onceListeners.remove(event)
      }
    } else {
      listeners.remove(event)
      onceListeners.remove(event)
    }
  }

  fun on(event: String, fn: (data: Any?) -> Unit) {
    listeners.getOrPut(event) { mutableListOf() }.add(fn)
  }

  fun once(event: String, fn: (Any?) -> Unit) {
    onceListeners.getOrPut(event) { mutableListOf() }.add(fn)
  }
}
