/*
 * Empty link handler that accepts a message id and ignores it.
 */
package us.zoom.zclips

internal class MessageEntityLinkClickDefault : Function1<String,Unit> {
    override fun invoke(id: String) {
    }
}
