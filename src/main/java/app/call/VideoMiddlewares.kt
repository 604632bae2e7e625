/*
 * Holds a process-wide list of media processors behind a coroutine mutex and hands that list to
 * callers from non-suspending code.
 */
package app.call

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object VideoMiddlewares {


    /**
     * scope
     */
    private val scope = CoroutineScope(CoroutineName("DyteVideoMiddlewares"))

    /**
     * Mutex for thread safety
     */
    private val mutex = Mutex()

    /**
     * All the registered middlewares
     */
    private val middlewares: ArrayList<MediaProcessor> = arrayListOf()

    /**
     * Return the registered middlewares.
     * Thread-safe.
     */
    fun getVideoMiddlewares() : List<MediaProcessor> = runBlocking {
        // runBlocking lets callers that cannot suspend take the mutex, and it blocks the calling
        // thread until the mutex is free.
        mutex.withLock {
            return@runBlocking middlewares
        }
    }
}
