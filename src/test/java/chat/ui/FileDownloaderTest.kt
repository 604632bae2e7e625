/*
 * Calls FileDownloader.enqueueDownload with a name and a link, then inspects the requests recorded
 * by Robolectric's shadow DownloadManager. Requests are read back by index, in the order they were
 * enqueued.
 */
package chat.ui

import android.app.DownloadManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    private fun enqueued(index: Int) = shadowOf(downloads.getRequest(index.toLong()))

    @Test
    fun enqueuesTheFileIntoDownloads() {
        FileDownloader().enqueueDownload(context, "uploads/report.pdf", "http://127.0.0.1:8080/files/abc?sig=1")

        val request = enqueued(0)
        assertEquals(1, downloads.requestCount)
        assertEquals("http://127.0.0.1:8080/files/abc?sig=1", request.uri.toString())
        assertEquals("report.pdf", request.title)
        // Only the last two path segments are compared, because the storage root before the public
        // Download folder depends on the environment.
        assertEquals("Download/report.pdf", request.destination.path!!.split('/').takeLast(2).joinToString("/"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun namesABlankFileFromTheLinkOrTheDate() {
        val downloader = FileDownloader()
        // A blank name falls back to the link's last path segment with the query dropped. A link
        // ending in a slash has no such segment, so its title gets a chat_file_ prefix instead.
        downloader.enqueueDownload(context, " ", "http://127.0.0.1/files/notes.txt?sig=1")
        downloader.enqueueDownload(context, "", "http://127.0.0.1/files/")

        assertEquals("notes.txt", enqueued(0).title)
        assertEquals(true, enqueued(1).title.startsWith("chat_file_"))
    }
}
