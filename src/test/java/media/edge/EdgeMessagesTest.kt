/*
 * Each edge message is round-tripped through its ADAPTER, and the decoded copy must equal the
 * original. The nested SdpMessage must keep its SUBSCRIBER target, and an all-default
 * ConsumerCloseRequest must encode to zero bytes.
 */
package media.edge

import media.ConsumerDescription
import media.ConsumerIdsMap
import org.junit.Assert.assertEquals
import org.junit.Test
import sdp.SdpMessage
import sdp.SdpTarget

class EdgeMessagesTest {
    @Test
    fun edgeMessagesSurviveTheirBinaryForm() {
        // Two map entries check that the whole consumer id map survives, not just one pair.
        val consumed = ConsumePeerResponse(true, ConsumerIdsMap(mapOf("producer-1" to "consumer-1", "producer-2" to "consumer-2")))
        assertEquals(consumed, ConsumePeerResponse.ADAPTER.decode(ConsumePeerResponse.ADAPTER.encode(consumed)))

        val close = ConsumerCloseRequest(listOf("consumer-1", "consumer-2"), ConsumerDescription("answer", "v=0\r\n"))
        assertEquals(close, ConsumerCloseRequest.ADAPTER.decode(ConsumerCloseRequest.ADAPTER.encode(close)))

        val producer = CloseProducerRequest("producer-1", SdpMessage(SdpTarget.SUBSCRIBER, "offer", "v=0\r\n"))
        val decoded = CloseProducerRequest.ADAPTER.decode(CloseProducerRequest.ADAPTER.encode(producer))
        assertEquals(producer, decoded)
        // Checks the enum field directly, as well as whole-message equality.
        assertEquals(SdpTarget.SUBSCRIBER, decoded.description!!.target)
        // All-default messages are empty on the wire.
        assertEquals(0, ConsumerCloseRequest.ADAPTER.encode(ConsumerCloseRequest()).size)
    }
}
