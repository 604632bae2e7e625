/*
 * Provides the Android side of the shared platform utilities: device and SDK details, UUIDs,
 * formatted times, URL encoding, reading the meeting id from an auth token, battery level, a
 * crash-logging hook, and loading a picked file from a content Uri. Most members read the
 * Activity, its Application or static Build fields directly. getBatteryLevel instead reaches the
 * Application through the UtilsProvider that created this object.
 */
package app.files

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import observability.Logger
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

internal class AndroidPlatform(
    private val activity: Activity,
    private val utilsProvider: UtilsProvider
) : PlatformUtils {

    override fun getPlatformName(): String = "android"

    override val context: Any
        get() = activity

    override val application: Any
        get() = activity.application


    override val coreName: String
        get() = "android-core"

    override fun runOnUiThread(runnable: () -> Unit) = activity.runOnUiThread { runnable() }

    override fun getDeviceType(): String = "android"

    override fun getDeviceModel(): String = "${Build.MODEL} | ${Build.MANUFACTURER} | ${Build.VERSION.SDK_INT}"

    override fun getDeviceManufacturerModel(): String = "${Build.MANUFACTURER} | ${Build.MODEL}"


    override fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }
    /*
    * generate UUID: aacd61cf-c2d7-409c-bd08-a0e07d7e2dc8
    * */
    override fun generateUuid(): String = UUID.randomUUID().toString()


    override fun installCrashHandler() {
        // The previous handler is captured before it is replaced, so the new one can log and then
        // hand the crash on. Calling this twice wraps the chain twice, and each crash is then
        // logged twice.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()

        //installing a custom uncaughtexception handler on thread to catch an exception that could make the app die and allow us to proceed with necessary actions
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Logger.error("unhandled_exception", e)
            oldHandler?.uncaughtException(t, e)
        }
    }

    /*
    * Current time in UTC, formatted as yyyy-MM-dd'T'HH:mm:ss.SSS'000Z' (milliseconds as six digits)
    * example - 1978-09-28T00:00:00.000000Z
    * */
    override fun getUtcTimestamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Takes the second dot-separated part of the token, as in header.payload.signature,
     * Base64url-decodes it, parses it as JSON and returns its meetingId, or null when the claim is
     * absent.
     */
    override fun getMeetingId(authToken: String): String? {
        try {
            val pieces = authToken.split("\\.".toRegex()).toTypedArray()
            val payload = JSONObject(decodeBase64(pieces[1]))
            return if (payload.has("meetingId")) payload.getString("meetingId") else null
        } catch (e: UnsupportedEncodingException) {
            throw IllegalArgumentException("Invalid auth token")
        }
    }

    private fun decodeBase64(toDecode: String): String {
        val decodedBytes = Base64.decode(toDecode, Base64.URL_SAFE)
        return String(decodedBytes, 0, decodedBytes.size, Charsets.UTF_8)
    }

    override fun encodeUrl(stringToEncode: String): String {
        // Form encoding: a space becomes '+', so "a b&c" gives "a+b%26c".
        return URLEncoder.encode(stringToEncode, "UTF-8")
    }

    override fun formatTime(timeInMilliseconds: Long): String {
        // Uses the device's default time zone and a 24-hour clock, so the same millisecond value
        // shows different hours on devices set to different zones.
        val formatter = SimpleDateFormat("HH:mm")
        val date = Date(timeInMilliseconds)
        return formatter.format(date)
    }

    override fun getFile(uri: Uri): PlatformFile? {
        val context: Context = (this.application as? Application)
            ?.applicationContext ?: return null

        val resolver = context.contentResolver

        return try {
            resolver.query(
                uri,
                null,
                null,
                null,
                null
            )?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                // Only the first row is read. getColumnIndex gives -1 for a missing column, and
                // getString or getLong on -1 throws, which the generic catch below turns into
                // null.
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(nameIndex)
                    val size = cursor.getLong(sizeIndex)
                    val mimeType = resolver.getType(uri)
                    // The whole content is read into memory here.
                    val content = readStreamBytes(resolver, uri)

                    PlatformFile(
                        name = name,
                        content = content,
                        size = size,
                        mimeType = mimeType
                    )
                } else {
                    null
                }
            }
        } catch (e: FileNotFoundException) {
            // A Uri whose content cannot be opened is logged as a warning and other failures as
            // errors; both return null.
            Logger.warn("DyteAndroidPlatform | getPlatformFile | ${e.message} | uri=$uri")
            null
        } catch (e: Exception) {
            Logger.error("DyteAndroidPlatform | getPlatformFile | uri=$uri", e)
            null
        }
    }

    override fun getCurrentTime(): Long {
        return System.currentTimeMillis()
    }

    override fun getBatteryLevel(): String {
        // Goes through the provider's platform utils, which is this same object when
        // UtilsProviderImpl built it, and casts its application to Context. The capacity comes
        // back as a whole-number string such as "87".
        val batteryManager = (utilsProvider.getPlatformUtils()
            .application as Context)
            .getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Return a (approximate) percentage of the battery left
        return batteryManager.getIntProperty(
            BatteryManager.BATTERY_PROPERTY_CAPACITY
        ).toString()
    }

    /**
     * Reads all bytes of the content behind [uri].
     */
    private fun readStreamBytes(
        resolver: ContentResolver,
        uri: Uri
    ): ByteArray {
        // use closes the stream even when reading throws. A null stream becomes an IOException,
        // which getFile turns into null.
        resolver.openInputStream(uri)?.use {
            return it.readBytes()
        } ?: run {
            throw IOException("Could not open input stream to read file")
        }
    }
}
