package testing

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The next item, waiting up to ten seconds for it. */
fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("nothing arrived")

/** Waits up to ten seconds until [condition] holds. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        Thread.sleep(20)
    }
}
