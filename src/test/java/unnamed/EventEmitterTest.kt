/*
 * Checks EventEmitter semantics: listeners added with on run on every emit until off removes them,
 * once listeners run only on the first emit, listeners run in the order they were added, and off
 * with null drops every listener of that event. EventBinding.bind returns a function that removes
 * only the listener it bound.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class EventEmitterTest {
    private val emitter = EventEmitter()
    private val calls = mutableListOf<String>()

    @Test
    fun onOnceOffAndEmit() {
        // Kept in a val so the same reference can be handed to off later.
        val listener: (Any?) -> Unit = { calls += "on:$it" }
        emitter.on("joined", listener)
        emitter.once("joined") { calls += "once:$it" }
        emitter.on("left") { calls += "left:$it" }

        emitter.emit("joined", 1)
        emitter.emit("joined", 2)
        emitter.off("joined", listener)
        emitter.emit("joined", 3)
        emitter.emit("left", 4)

        assertEquals(listOf("on:1", "once:1", "on:2", "left:4"), calls)
    }

    @Test
    fun offWithoutAListenerDropsEveryListenerOfTheEvent() {
        emitter.on("joined") { calls += "on:$it" }
        emitter.once("joined") { calls += "once:$it" }
        emitter.off("joined", null)
        emitter.emit("joined", 1)
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun theBindHandleUnbindsItsListenerOnly() {
        val unbind = EventBinding.bind(emitter, "joined") { calls += "bound:$it" }
        emitter.on("joined") { calls += "other:$it" }
        emitter.emit("joined", 1)
        unbind()
        emitter.emit("joined", 2)
        assertEquals(listOf("bound:1", "other:1", "other:2"), calls)
    }
}
