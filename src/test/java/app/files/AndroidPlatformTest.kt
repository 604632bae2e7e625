/*
 * Robolectric tests of AndroidPlatform's device strings, its UTC timestamp, and reading a content
 * URI into a file object. The platform is built with a UtilsProvider whose every method throws, so
 * these paths pass without calling the provider. File reading is exercised two ways. One uses a
 * small ContentProvider registered under an authority, with a byte stream registered on the shadow
 * content resolver. The other uses an authority that nothing serves.
 */
package app.files

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class AndroidPlatformTest {

    /** A document provider describing one text file, as a picker would hand over; its bytes are registered per test. */
    class NotesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("notes.txt", 5L)) }
        /**
         * The test expects this value back as the file's mimeType.
         */
        override fun getType(uri: Uri) = "text/plain"
        /**
         * The write methods are required overrides that change nothing, since the test only reads.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val platform = AndroidPlatform(activity, object : UtilsProvider {
        override fun getPlatformUtils(): PlatformUtils = throw UnsupportedOperationException()
        override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
        override fun createWebViewController(): WebViewController = throw UnsupportedOperationException()
    })

    @Test
    fun deviceInfoNamesModelMakerAndSdk() {
        // The expected strings pin the formats: model, maker and SDK joined by " | ", with 35 as
        // the SDK level this run reports.
        assertEquals("${Build.MODEL} | ${Build.MANUFACTURER} | 35", platform.getDeviceModel())
        assertEquals("${Build.MANUFACTURER} | ${Build.MODEL}", platform.getDeviceManufacturerModel())
        assertEquals("35", platform.getSdkVersion())
    }

    @Test
    fun utcTimestampCarriesTheMillisecondsOfNow() {
        val before = System.currentTimeMillis()
        // Instant.parse needs an ISO-8601 instant. Bracketing the result between two clock reads
        // checks that it is the current time to the millisecond.
        val stamp = Instant.parse(platform.getUtcTimestamp()).toEpochMilli()
        assertTrue(stamp in before..System.currentTimeMillis())
    }

    @Test
    fun fileFromUriCarriesNameSizeTypeAndBytes() {
        Robolectric.setupContentProvider(NotesProvider::class.java, "test.notes")
        val uri = Uri.parse("content://test.notes/1")
        // The provider supplies the metadata, while the bytes come from the stream registered on
        // the shadow resolver for this exact URI.
        shadowOf(activity.application.contentResolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))

        val file = platform.getFile(uri)!!

        assertEquals("notes.txt", file.name)
        assertEquals(5L, file.size)
        assertEquals("text/plain", file.mimeType)
        assertArrayEquals("hello".toByteArray(), file.content)
    }

    @Test
    fun uriThatNoProviderServesGivesNoFile() {
        // No provider is registered for this authority, so getFile returns null instead of
        // throwing.
        assertNull(platform.getFile(Uri.parse("content://nobody.home/1")))
    }
}
