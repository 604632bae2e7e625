/*
 * Adapts a text callback into a Flow error handler that passes on the throwable's message.
 */
package app.media

import kotlinx.coroutines.flow.FlowCollector

class ConsumerErrorLogger<T>(
    private val callback: (String) -> Unit,
) : suspend (FlowCollector<T>, Throwable) -> Unit {

    override suspend fun invoke(collector: FlowCollector<T>, throwable: Throwable) {
        // A throwable with no message yields the text "null".
        callback(throwable.message.toString())
    }
}
