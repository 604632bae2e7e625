/*
 * Wraps a no-argument lambda so instances can be called directly.
 */
package unnamed

class InvokeCallback(private val cb: () -> Unit) {

    operator fun invoke() {
        cb()
    }
}
