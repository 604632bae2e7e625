package app.files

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
}
