package unnamed

import observability.Logger

class EventBinding {
  companion object {
    // Registers the listener and returns a handle that unregisters it again.
    fun bind(obj: EventEmitter, ev: String, fn: (data: Any?) -> Unit): InvokeCallback {
      obj.on(ev, fn)
      return InvokeCallback {
        Logger.debug("DESTROYING event listener for $ev")
        // off matches by equality, so the same fn registered above must be passed back.
        obj.off(ev, fn)
      }
    }
  }
}
