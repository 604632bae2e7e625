/*
 * Empty handler: the given message id is ignored and nothing happens.
 */
package us.zoom.zclips

internal class MessageEntityEllipsisClickDefault : Function1<String,Unit> {
    override fun invoke(id: String) {
    }
}
