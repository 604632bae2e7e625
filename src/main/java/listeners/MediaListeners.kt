package listeners

/** Hears the meeting's producers. */
interface ProducerListener

/** Hears the meeting's consumers. */
interface ConsumerListener
