package app.files

import kotlinx.serialization.json.JsonObject

/** Hears what a plugin page sends to the app through a [WebViewController]. */
interface WebViewListener {
    fun onMessageReceived(message: JsonObject)

    fun onFileChooserRequested()
}
