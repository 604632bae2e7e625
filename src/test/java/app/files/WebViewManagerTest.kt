/*
 * Robolectric tests of WebViewManager as the WebViewController a UtilsProvider creates, covering
 * messages in both directions, the file chooser round trip, and detaching. Incoming page messages
 * are simulated by calling postMessage on the JavaScript interface the manager registers as
 * "WebViewInterface". Outgoing ones are read back as the last JavaScript the shadow WebView
 * evaluated. Each test calls setup before setListener, and received collects every message the
 * listener is handed.
 */
package app.files

import android.app.Activity
import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val provider = object : UtilsProvider {
        // The provider passes itself, so the platform and the manager it creates share one
        // provider; permissionUtils throws because no test here uses it.
        override fun getPlatformUtils(): PlatformUtils = AndroidPlatform(activity, this)
        override fun permissionUtils(): PermissionRequester = throw UnsupportedOperationException()
        override fun createWebViewController(): WebViewController = WebViewManager(this)
    }
    private val received = mutableListOf<JsonObject>()
    private val listener = object : WebViewListener {
        override fun onMessageReceived(message: JsonObject) { received += message }
        // Does nothing here; the file chooser test overrides it.
        override fun onFileChooserRequested() {}
    }

    /** What the page's script does: WebViewInterface.postMessage(JSON.stringify(message)). */
    private fun pagePosts(controller: WebViewController, json: String) {
        // getJavascriptInterface returns the object registered under that name, so this works only
        // after setup has added it.
        val bridge = shadowOf(controller.getWebView()).getJavascriptInterface("WebViewInterface")
        // Reflection, with isAccessible set, calls postMessage on the bridge's runtime class
        // without the test naming that class.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
    }

    @Test
    fun jsonMessagesPassBothWays() {
        val controller = provider.createWebViewController()
        controller.setup()
        controller.setListener(listener)
        controller.loadUrl("https://plugins.example/whiteboard")

        pagePosts(controller, """{"type":"getRoomState","uuid":"7"}""")
        // The manager sends the JsonObject by evaluating a window.postMessage call on the page
        // holding its serialized JSON, as asserted below.
        controller.sendMessage(JsonObject(mapOf("type" to JsonPrimitive("roomState"), "uuid" to JsonPrimitive("7"))))

        assertEquals("getRoomState", received.single()["type"]!!.jsonPrimitive.content)
        assertEquals("https://plugins.example/whiteboard", shadowOf(controller.getWebView()).lastLoadedUrl)
        assertEquals("window.postMessage({\"type\":\"roomState\",\"uuid\":\"7\"});",
            shadowOf(controller.getWebView()).lastEvaluatedJavascript)
    }

    @Test
    fun fileChooserIsAnsweredWithTheChosenFiles() {
        val controller = provider.createWebViewController()
        controller.setup()
        // Delegating to listener keeps onMessageReceived, while the chooser request is answered at
        // once with one URI.
        controller.setListener(object : WebViewListener by listener {
            override fun onFileChooserRequested() = controller.answerFileChooser(arrayOf(Uri.parse("content://files/1")))
        })
        var chosen: Array<Uri>? = null

        // Calling onShowFileChooser on the chrome client directly plays the page's file input. The
        // lambda is the value callback that receives the chosen URIs.
        shadowOf(controller.getWebView()).webChromeClient.onShowFileChooser(controller.getWebView(), { chosen = it }, null)

        assertEquals("content://files/1", chosen!!.single().toString())
    }

    @Test
    fun detachedPageReachesNoListener() {
        val controller = provider.createWebViewController()
        controller.setup()
        controller.setListener(listener)
        // After detach, a message the page posts must not reach the listener set earlier.
        controller.detach()

        pagePosts(controller, """{"type":"chatMessage"}""")

        assertTrue(received.isEmpty())
    }
}
