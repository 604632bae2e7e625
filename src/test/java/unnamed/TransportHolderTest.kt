/*
 * Checks that TransportHolder.create maps the engine.io names "websocket" and "polling" to
 * WebSocket and PollingXHR instances that report the same name, and that any other name throws
 * with the message "Unknown transport flash".
 */
package unnamed

import io.socket.engineio.client.Socket
import io.socket.engineio.client.transports.PollingXHR
import io.socket.engineio.client.transports.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportHolderTest {
    /**
     * Only handed to create as the owning socket; none of these tests opens it.
     */
    private val socket = Socket("http://127.0.0.1:1")

    @Test
    fun buildsEachTransportKind() {
        val websocket = TransportHolder.create("websocket", TransportOptions(), socket)
        val polling = TransportHolder.create("polling", TransportOptions(), socket)
        assertTrue(websocket is WebSocket)
        assertEquals("websocket", websocket.name)
        assertTrue(polling is PollingXHR)
        assertEquals("polling", polling.name)
    }

    @Test
    fun refusesAnUnknownTransport() {
        val error = assertThrows(Exception::class.java) { TransportHolder.create("flash", TransportOptions(), socket) }
        assertEquals("Unknown transport flash", error.message)
    }
}
