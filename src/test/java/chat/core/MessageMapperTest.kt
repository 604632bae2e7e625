/*
 * Unit-tests MessageMapper without Android. PlatformUtils is a java.lang.reflect.Proxy that
 * answers only formatTime, records each millisecond value it receives in formatted, and returns
 * what format gives. mapper formats as "t" plus the millis, so a message's time string shows the
 * value the mapper passed. The tests cover socket types 0, 1 and 2 (text, image, and a file
 * described in JSON), refusal of type 3 and of a file without its link, and a formatter that
 * throws.
 */
package chat.core

import app.files.PlatformUtils
import java.lang.reflect.Proxy
import messages.FileMessage
import messages.ImageMessage
import messages.TextMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import socket.SocketChatMessage

class MessageMapperTest {
    private val formatted = mutableListOf<Long>()

    /** The platform's time formatter, answering the one call the mapper makes. */
    private fun platform(format: (Long) -> String) = Proxy.newProxyInstance(
        PlatformUtils::class.java.classLoader,
        arrayOf(PlatformUtils::class.java),
    ) { _, method, args ->
        check(method.name == "formatTime") { "unexpected call ${method.name}" }
        // Any other method has already failed the check, so an unexpected platform call surfaces
        // as an IllegalStateException.
        val millis = args[0] as Long
        formatted += millis
        format(millis)
    } as PlatformUtils

    private val mapper = MessageMapper(platform { "t$it" })

    /**
     * Every message comes from Ann, user-1, with time 90 and id "m-" followed by the type.
     */
    private fun socketMessage(type: Int, text: String) =
        SocketChatMessage(type, text, "Ann", "user-1", 90, "m-$type")

    @Test
    fun mapsEachSocketMessageTypeToItsMessage() {
        // Time 90 reaches the formatter as 90000, so the mapper scales the socket time by 1000: 90
        // becomes 90000, which prints as "t90000".
        assertEquals(
            TextMessage("hello", "Ann", "user-1", "t90000", "m-0", isSelf = false, avatar = null),
            mapper.toChatMessage(socketMessage(0, "hello")),
        )
        assertEquals(
            ImageMessage("http://127.0.0.1/i.png", "Ann", "user-1", "t90000", "m-1", isSelf = false, avatar = null),
            mapper.toChatMessage(socketMessage(1, "http://127.0.0.1/i.png")),
        )
        val file = mapper.toChatMessage(
            socketMessage(2, """{"name":"report.pdf","size":2048,"link":"http://127.0.0.1/f/report.pdf"}"""),
        ) as FileMessage
        assertEquals(
            listOf("report.pdf", 2048L, "http://127.0.0.1/f/report.pdf", "m-2", "t90000"),
            listOf(file.fileName, file.fileSize, file.fileUrl, file.messageId, file.time),
        )
        // The formatter is called once per mapped message, each time with 90000.
        assertEquals(listOf(90000L, 90000L, 90000L), formatted)
    }

    @Test
    fun refusesAnUnknownTypeAndAFileWithoutItsLink() {
        // An unknown type throws UnsupportedOperationException, and a file JSON without "link"
        // throws NoSuchElementException.
        assertThrows(UnsupportedOperationException::class.java) { mapper.toChatMessage(socketMessage(3, "x")) }
        assertThrows(NoSuchElementException::class.java) {
            mapper.toChatMessage(socketMessage(2, """{"name":"a.txt","size":1}"""))
        }
    }

    @Test
    fun aTimeThatCannotBeFormattedFailsTheMessage() {
        val failing = MessageMapper(platform { throw IllegalArgumentException("bad time") })
        // The formatter throws IllegalArgumentException, yet the mapper is expected to fail with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { failing.toChatMessage(socketMessage(0, "hi")) }
    }
}
