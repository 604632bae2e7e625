/*
 * Link handler for the entity preview that ignores the id it is given.
 */
package us.zoom.zclips

internal class PreviewMessageEntityLinkClickDefault : Function1<String,Unit> {
    override fun invoke(id: String) {
    }
}
