/*
 * Signals a failed consumer creation, carrying the consumer's options and a recoverable flag.
 */
package app.state

class ConsumerException(val options: RemoteConsumer, var recoverable:Boolean=false, private val name: String="Consumer Creation Task Exception", override val message: String="Consumer Creation Failed"):Exception(message) {

}
