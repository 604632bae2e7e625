package app.files

import android.net.Uri
import android.webkit.WebView
import kotlinx.serialization.json.JsonObject

/** A web view that hosts a plugin page and passes JSON messages both ways. */
interface WebViewController {
    fun setup()

    fun getWebView(): WebView

    fun loadUrl(url: String)

    fun sendMessage(payload: JsonObject)

    fun setListener(listener: WebViewListener)

    fun detach()

    /** Answers the page's pending file chooser with the chosen files, or null when none was chosen. */
    fun answerFileChooser(uris: Array<Uri>?)
}
