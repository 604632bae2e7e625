package config

import java.net.URI

/**
 * Where the meeting's sockets connect. The setting `meeting.server` (a system property, such as
 * `ws://127.0.0.1:8090`) sends every meeting socket to that server, keeping each URL's path and
 * query; when it is not set, URLs are used as they are built.
 */
object ServerSettings {
    const val SERVER = "meeting.server"

    fun resolve(url: String): String {
        val server = System.getProperty(SERVER)?.trimEnd('/') ?: return url
        val uri = URI(url)
        return server + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
