/*
 * Registers one observer on a ZmObservableList that logs each callback, then checks which
 * mutations reach it and in what order. Each change that alters the list is followed by a size
 * callback reporting the new size.
 */
package com.belrozo.videobox.util

import org.junit.Assert.assertEquals
import org.junit.Test
import us.zoom.proguard.ListObserver

class ZmObservableListTest {

    private val events = mutableListOf<String>()
    private val list = ZmObservableList<String>().apply {
        addObserver(object : ListObserver<String> {
            override fun onAdded(element: String) { events += "added $element" }
            override fun onAdded(elements: Collection<String>) { events += "added $elements" }
            override fun onRemoved(element: String) { events += "removed $element" }
            override fun onRemoved(elements: Collection<String>) { events += "removed $elements" }
            override fun onClear() { events += "clear" }
            override fun onSizeChanged() { events += "size ${this@apply.size}" }
        })
    }

    @Test
    fun eachRealChangeReachesTheObserverOnce() {
        list.add("a")
        list.addAll(listOf("b", "c"))
        list.add(0, "z")
        list.removeAt(0)
        list.remove("b")
        // Removing an absent element and adding an empty collection change nothing, so neither
        // logs an event.
        list.remove("missing")
        list.addAll(emptyList())
        list.clear()
        assertEquals(
            listOf(
                "added a", "size 1", "added [b, c]", "size 3", "added z", "size 4",
                "removed z", "size 3", "removed b", "size 2", "clear", "size 0"
            ),
            events
        )
    }

    @Test
    fun bulkRemovalsReportTheElementsThatLeft() {
        list.addAll(listOf("a", "b", "a", "c"))
        events.clear()
        // removeAll takes out every occurrence of a matching element and reports them together.
        // The second retainAll and the removeAll of x leave the list unchanged and report nothing.
        list.removeAll(listOf("a", "a", "x"))
        list.retainAll(listOf("c"))
        list.retainAll(listOf("c"))
        list.removeAll(listOf("x"))
        assertEquals(listOf("removed [a, a]", "size 2", "removed [b]", "size 1"), events)
        assertEquals(listOf("c"), list)
    }
}
