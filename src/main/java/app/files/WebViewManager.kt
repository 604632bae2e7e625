/*
 * Hosts a WebView whose page talks to the app in both directions. Outgoing messages are injected
 * as window.postMessage calls. Incoming ones come from a window.parent.postMessage shim injected
 * at every page start: it stringifies the message and calls the JsMessageBridge exposed to
 * JavaScript as WebViewInterface, which parses it and hands it to the listener. The WebView exists
 * from construction, but setup must run before loadUrl for JavaScript, the bridge and the clients
 * to be in place.
 */
package app.files

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class WebViewManager(private val utilsProvider: UtilsProvider) : WebViewController {

    private var listener: WebViewListener? = null
    private val jsBridge = JsMessageBridge()
    private val webView = (utilsProvider.getPlatformUtils().context as Context).let { context -> WebView(context) }

    override fun detach() {
        this.listener = null
        this.jsBridge.clearListener()
    }

    override fun setup() = this.configureWebView(webView)

    override fun getWebView(): WebView = this.webView

    override fun sendMessage(payload: JsonObject) {
        // The payload's JSON text is pasted in as a JavaScript object literal, so {"type":"x"}
        // becomes window.postMessage({"type":"x"});.
        val jsCode = """
        window.postMessage($payload);
      """
            .trimIndent()

        webView.evaluateJavascript(jsCode, null)
    }

    override fun setListener(listener: WebViewListener) {
        this.listener = listener
        this.jsBridge.setListener(listener)
    }

    override fun loadUrl(url: String) {
        this.webView.loadUrl(url)
    }

    override fun answerFileChooser(uris: Array<Uri>?) {
        // Passing null tells the WebView the chooser was cancelled; clearing the field afterwards
        // makes a second call do nothing.
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
    }

    private fun configureWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false

        webView.clearCache(true)
        webView.clearHistory()

        webView.addJavascriptInterface(jsBridge, "WebViewInterface")

        webView.webViewClient = PageLoadClient()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // Returning true tells the WebView that the callback is kept here and will be
                // answered later, through answerFileChooser.
                fileChooserCallback = filePathCallback
                listener?.onFileChooserRequested()
                return true
            }
        }
    }

    private class JsMessageBridge {

        private var listener: WebViewListener? = null

        @JavascriptInterface
        fun postMessage(messageJson: String) {
            listener?.onMessageReceived(Json.parseToJsonElement(messageJson).jsonObject)
        }

        fun clearListener() {
            listener = null
        }

        fun setListener(listener: WebViewListener) {
            this.listener = listener
        }
    }



    companion object WebViewCompanion {

        private val parentScript =
            """
            |window.parent = {};
            |window.parent.postMessage = function(message) {
            |  var formattedJSON = JSON.stringify(message);
            |  WebViewInterface.postMessage(formattedJSON);
            |};
            """
                .trimMargin()
    }

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null


    private class PageLoadClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // The shim is injected again on every page start because each navigation gives the
            // page a fresh window object.
            super.onPageStarted(view, url, favicon)
            // the script's result is not needed
            view?.evaluateJavascript(parentScript) { }
        }
    }
}
