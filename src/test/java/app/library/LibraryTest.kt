/*
 * Robolectric tests of LibraryActivity against a ReaderServer started for each test, with
 * preferences filled in for one reader before the activity opens. Helpers find views by walking
 * the window's view tree and scroll a book's row into view. fetch presses Download, reads the
 * download id the app stores in pendingDownload, and plays the download manager. It copies the
 * server's file to the request's destination and sets the request's status. download then sends
 * the completion broadcast and waits for the row to show Remove. Tests cover the tabs, paging,
 * unpacking, offline lists, removal, opening the reader, downloads pending across a rebuilt
 * activity, and the per-book device limit.
 */
package app.library

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.reader.ReaderActivity
import com.belrozo.videobox.LauncherActivity
import com.abhinaytrader.learners.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import payment.DownloadState
import reader.ReaderServer
import testing.settle
import util.AppUtils
import util.PrefsStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The library screen against the reader server stand-in, signed in as one reader. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A var, so open can swap in another server, as the device limit test does; stop then stops
     * whichever server is current.
     */
    private var server = ReaderServer()
    private lateinit var controller: ActivityController<LibraryActivity>
    /**
     * Getters rather than stored values, so each use reads the application and the prefs store at
     * call time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefsStore.getInstance(app)

    @Before
    fun signIn() {
        // downloadRunning is read through DownloadState rather than an activity, so it is cleared
        // before each test to keep an earlier value from carrying over.
        DownloadState.downloadRunning = false
        open(server.start())
    }

    private fun open(server: ReaderServer) {
        this.server = server
        prefs.putString("readerServer", server.url)
        prefs.putString("userId", "reader-1")
        prefs.putString("orgId", "org-1")
        prefs.putString("authToken", "token-1")
        openLibrary()
    }

    private fun openLibrary(intent: Intent? = null) {
        controller = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup()
        // Opening counts as done only once the list holds at least one book.
        settle { list().adapter!!.itemCount > 0 }
    }

    @After
    fun stop() = server.stop()

    /**
     * A depth-first search that returns the first view, in child order, that the test accepts, or
     * null.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    private fun list() = find(controller.get().window.decorView) { it is RecyclerView } as RecyclerView

    private fun titles() = (0 until list().childCount).map {
        list().getChildAt(it).requireViewById<TextView>(R.id.library_book_title).text.toString()
    }

    /**
     * The tab button is matched by its exact text, so renaming a tab breaks this helper.
     */
    private fun tab(name: String) =
        (find(controller.get().window.decorView) { it is Button && it.text == name } as Button).performClick()

    /** The row of "Book n" on "All eBooks", scrolled into view. */
    private fun row(n: Int): View {
        // Positions start at zero while books are numbered from 1, so Book n sits at position n -
        // 1.
        list().scrollToPosition(n - 1)
        settle { titles().contains("Book $n") }
        // getChildAt takes an index among the children currently laid out, which is why the index
        // comes from titles rather than from n.
        return list().getChildAt(titles().indexOf("Book $n"))
    }

    private fun downloadButton(n: Int) = row(n).requireViewById<Button>(R.id.library_button_download)

    /** Presses Download on "Book n" and lets the download manager fetch the file from the server. */
    private fun fetch(n: Int): Long {
        downloadButton(n).performClick()
        // pendingDownload is a JSON string whose download_id field is the id the download manager
        // assigned.
        return end(JSONObject(prefs.pendingDownload).getString("download_id").toLong(), DownloadManager.STATUS_SUCCESSFUL)
    }

    /**
     * The first shadowOf gives the shadow DownloadManager and the second the shadow of one
     * request, whose status and destination the test can read and set.
     */
    private fun request(id: Long) = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))

    /** The download manager ends the download with this status, fetching the file when it succeeds. */
    private fun end(id: Long, status: Int): Long {
        val request = request(id)
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download gets a file, fetched over HTTP from the request's URI and
            // written to the destination the app gave the manager. Other statuses are set with no
            // file.
            val file = File(request.destination.path!!)
            file.parentFile!!.mkdirs()
            file.writeBytes(URL(request.uri.toString()).readBytes())
        }
        // The status is set only after the file is written, so the app never sees success before
        // the bytes exist.
        request.status = status
        return id
    }

    private fun download(n: Int) {
        val id = fetch(n)
        // The completion broadcast is what makes the app finish the download. Without it the row
        // keeps its previous state.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        settle { downloadButton(n).text == "Remove" }
    }

    /**
     * Books unpack under the download path in one folder per user and book, for example
     * reader-1/book-3.
     */
    private fun bookFolder(n: Int) = File(prefs.getDownloadPath(""), "reader-1/book-$n")

    @Test
    fun showsTheServedBooksInEachTab() {
        // The first page holds 12 books; scrolling to its end brings the count to 14.
        assertEquals(12, list().adapter!!.itemCount)
        assertEquals("Book 1", titles().first())
        tab("Recent")
        // Recent lists Book 14 first, so its order differs from All eBooks.
        settle { titles().firstOrNull() == "Book 14" }
        tab("Downloaded")
        // With nothing downloaded, the Downloaded tab shows the empty-library text and an empty
        // list.
        settle { find(controller.get().window.decorView) { it is TextView && it.text == app.getString(R.string.library_empty) }?.isShown == true }
        assertEquals(0, list().adapter!!.itemCount)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPage() {
        row(12)
        settle { list().adapter!!.itemCount == 14 }
        // pagingPending being false shows the page request has finished and no other is
        // outstanding.
        assertFalse(BookListAdapter.pagingPending)
    }

    @Test
    fun aCompletedDownloadIsUnpackedReportedAndOffersRemove() {
        download(1)
        assertTrue(File(bookFolder(1), "index.html").isFile)
        // The .spk archive beside the folder is gone once the book is unpacked.
        assertFalse(File(bookFolder(1).path + ".spk").exists())
        assertEquals(1, prefs.getDownloadCount("book-1"))
        // The device id from AppUtils ties the download to this device.
        assertTrue(prefs.isDownloadedOnDevice("book-1", AppUtils.getDeviceId(app)))
        tab("Downloaded")
        settle { titles() == listOf("Book 1") }
    }

    @Test
    fun theOfflineListMatchesWholeBookIds() {
        // book-12 is downloaded before book-1, and "book-1" is a prefix of "book-12". Both must
        // still be stored, in download order, so ids are matched whole.
        download(12)
        download(1)
        val stored = JSONObject(storage.LocalJsonStore.readOfflineBooks("reader-1", app)).getJSONArray("data")
        assertEquals(listOf("book-12", "book-1"), (0 until stored.length()).map {
            stored.getJSONObject(it).getJSONObject("spayee:resource").getString("id")
        })
    }

    @Test
    fun removeDeletesTheFilesAndResetsTheRow() {
        download(1)
        // On a downloaded row the button opens a dialog, and its neutral button is the one that
        // removes the book.
        downloadButton(1).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle { downloadButton(1).text == "Download" }
        assertFalse(bookFolder(1).exists())
        assertEquals(0, prefs.getDownloadCount("book-1"))
        // The adapter's own downloaded check must forget the book too, not just the button text.
        assertFalse(list().adapter.let { (it as BookListAdapter).isBookDownloaded("book-1") })
    }

    @Test
    fun readOpensTheReaderForEachKindAndWarnsWhenOffline() {
        download(3)
        // Each call takes the next started activity, so each check sees the intent from the click
        // just before it.
        val started = { shadowOf(controller.get()).nextStartedActivity }
        row(1).requireViewById<Button>(R.id.library_button_read).performClick()
        // Book 1 is not downloaded in this test, opens as reflow, and carries the offline flag as
        // false.
        started().let { assertEquals("reflow", it.getStringExtra(ReaderActivity.EXTRA_KIND)); assertFalse(it.getBooleanExtra(ReaderActivity.EXTRA_OFFLINE, true)) }
        row(2).requireViewById<Button>(R.id.library_button_read).performClick()
        started().let { assertEquals("fixed", it.getStringExtra(ReaderActivity.EXTRA_KIND)); assertEquals("book-2", it.getStringExtra(ReaderActivity.EXTRA_BOOK_ID)) }
        row(3).requireViewById<Button>(R.id.library_button_read).performClick()
        // Book 3, downloaded above, opens as pdf. Starting the reader from that intent shows the
        // book's .spk file name.
        started().let {
            assertEquals("pdf", it.getStringExtra(ReaderActivity.EXTRA_KIND))
            val reader = Robolectric.buildActivity(ReaderActivity::class.java, it).setup().get()
            assertTrue(find(reader.window.decorView) { v -> v is TextView && v.text.startsWith("PDF book book-3.spk") } != null)
        }

        // With no active network, the next Read starts nothing and shows an Error dialog instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        row(4).requireViewById<Button>(R.id.library_button_read).performClick()
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aPendingDownloadIsFinishedWhenTheListIsRebuilt() {
        fetch(2)
        // The activity is torn down while the download is pending, so only the stored
        // pendingDownload links the new activity to it.
        controller.pause().stop().destroy()
        openLibrary()
        settle { downloadButton(2).text == "Remove" }
        assertTrue(File(bookFolder(2), "index.html").isFile)
        // Once the download is finished, pendingDownload is emptied.
        assertEquals("", prefs.pendingDownload)
    }

    @Test
    fun aPendingDownloadEndingWhileTheRebuiltListIsShownIsFinishedOrFailed() {
        // Two rounds: book 2 succeeds and ends showing Remove, while book 4 fails and goes back to
        // Download.
        for ((n, status, after) in listOf(Triple(2, DownloadManager.STATUS_SUCCESSFUL, "Remove"), Triple(4, DownloadManager.STATUS_FAILED, "Download"))) {
            downloadButton(n).performClick()
            val id = JSONObject(prefs.pendingDownload).getString("download_id").toLong()
            // RUNNING keeps the download unfinished while the activity is rebuilt, so the new list
            // must show Downloading.
            request(id).status = DownloadManager.STATUS_RUNNING
            controller.pause().stop().destroy()
            // The library is reopened through the launcher's Library button, using the intent that
            // button starts.
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            (find(launcher.window.decorView) { it is Button && it.text == "Library" } as Button).performClick()
            openLibrary(shadowOf(launcher).nextStartedActivity)
            settle { downloadButton(n).text == "Downloading" }
            // end sets the final status, fetching the file first on success, and its id goes into
            // the broadcast.
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, end(id, status)))
            settle { downloadButton(n).text == after && prefs.pendingDownload == "" }
        }
        assertTrue(File(bookFolder(2), "index.html").isFile)
        assertFalse(DownloadState.downloadRunning)
        downloadButton(4).performClick()
        // Three requests in all: one each for books 2 and 4, and the new press on book 4, which
        // shows a failed download can be started again.
        assertEquals(3, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun theDeviceLimitRefusesADownload() {
        server.stop()
        // downloadsPerBook = 1 allows only one device to download each book.
        val limited = ReaderServer(downloadsPerBook = 1).start()
        // Recording a download from another device uses up book-1's single allowed device before
        // this reader tries.
        val other = URL(limited.url + "readerapi/v3/offline/bookId/book-1/downloaded?userId=reader-1&authToken=t&deviceId=other&model=x")
            .openConnection() as HttpURLConnection
        other.requestMethod = "POST"
        assertEquals(200, other.responseCode)
        controller.pause().stop().destroy()
        open(limited)
        downloadButton(1).performClick()
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The refusal comes before any download manager request is made, and the row stays on
        // Download.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("Download", downloadButton(1).text)
    }
}
