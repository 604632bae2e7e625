package app.media

interface ProducerErrorReporter {
    // Passes the message of the cause, or "null" when there is none
    suspend operator fun invoke(error: Throwable?) {
        onError(error?.message.toString())
    }

    /**
     * The invoke method always passes a String here, even when it is "null".
     */
    val onError: (Any) -> Unit
}
