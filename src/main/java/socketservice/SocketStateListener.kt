/*
 * Callback that SocketService.addStateListener registers for connection state changes.
 */
package socketservice

import app.transport.SocketState

interface SocketStateListener {
    fun onStateChanged(state: SocketState)
}
