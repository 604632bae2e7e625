/*
 * Hands a file URL to the system DownloadManager, which saves it in the public Downloads folder
 * and shows a notification that stays after the download completes. The saved name comes from the
 * given name, else from the URL's last segment, else from a timestamp.
 */
package chat.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileDownloader {
    private fun buildFileName(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
        return "chat_file_${dateFormat.format(Date())}"
    }

    private fun fileNameFromPath(path: String): String? = path.takeIf { it.isNotBlank() }?.substringAfterLast('/')

    private fun fileNameFromUrl(url: String): String? =
        url.substringAfterLast('/').takeIf { it.isNotBlank() }?.substringBefore('?')

    fun enqueueDownload(context: Context, fileName: String, url: String) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val name = fileNameFromPath(fileName) ?: fileNameFromUrl(url) ?: buildFileName()
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        downloadManager.enqueue(request)
    }
}
