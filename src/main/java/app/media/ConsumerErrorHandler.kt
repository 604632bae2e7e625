/*
 * Adapts a callback into a Flow error handler that passes on the throwable's message as text.
 */
package app.media

import kotlinx.coroutines.flow.FlowCollector

class ConsumerErrorHandler<T>(
    private val callback: (Any?) -> Unit,
) : suspend (FlowCollector<T>, Throwable?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<T>, throwable: Throwable?) {
        // With a null throwable or a null message, the callback receives the text "null".
        callback(throwable?.message.toString())
    }
}
