/*
 * Hands a producer error's message text to onError.
 */
package app.media

interface ProducerErrorLogger {
    suspend operator fun invoke(error: Throwable) {
        // A missing message arrives as the text "null".
        onError(error.message.toString())
    }
    val onError: (String) -> Unit
}
