/*
 * Stand-in for the reader REST server, which cannot be had here: a small HTTP server on this
 * machine (JDK's com.sun.net.httpserver) that keeps the store's books, each user's library and the
 * devices each book is downloaded on, and answers every request from that state.
 */
package reader

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ReaderServer(port: Int = 0, private val downloadsPerBook: Int = 2, private val books: List<Book> = catalogue()) {

    class Book(val id: String, val title: String, val author: String, val type: String, val price: String, val mrp: String)

    private class Device(val deviceId: String, val model: String)

    private class User {
        val library = LinkedHashMap<String, Long>()                  // book id -> when it was added
        val downloads = LinkedHashMap<String, MutableList<Device>>() // book id -> devices
    }

    private val users = HashMap<String, User>()
    private var clock = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base URL that the app's "readerServer" setting takes. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                val (code, type, body) = synchronized(this) { answer(exchange) }
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(code, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } catch (e: Exception) {
                exchange.sendResponseHeaders(500, -1)
            } finally {
                exchange.close()
            }
        }
    }

    /** Starts it; the launcher's ensureRunning then finds it at its URL. */
    fun start(): ReaderServer = apply { server.start(); running = this }

    fun stop() = server.stop(0)

    private fun params(exchange: HttpExchange): Map<String, String> {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return (listOfNotNull(exchange.requestURI.rawQuery) + form).flatMap { it.split("&") }
            .filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    }

    private fun answer(exchange: HttpExchange): Triple<Int, String, ByteArray> {
        val p = params(exchange)
        val path = URI(exchange.requestURI.rawPath).path
        val userId = p["userId"].orEmpty()
        if (userId.isEmpty() || (exchange.requestHeaders.getFirst("authToken") ?: p["authToken"]).isNullOrEmpty()) return error(401, "Please sign in again.")
        val user = users.getOrPut(userId) {
            User().apply { books.filter { isFree(it) }.forEach { library[it.id] = clock++ } }
        }
        val parts = path.trim('/').split("/")
        return when {
            path == "/readerapi/user/getById" ->
                json(JSONObject().put("userId", userId).put("orgId", p["orgId"].orEmpty()).put("books", user.library.size))
            path == "/readerapi/v3/library" -> library(user, p)
            path == "/readerapi/v3/store" -> json(JSONObject().put("books", JSONArray(books.map { bookJson(it) })))
            path.startsWith("/readerapi/v3/offline/book/") && parts.last() == "download" -> download(user, parts[4], p)
            path.startsWith("/readerapi/v3/offline/bookId/") && parts.last() == "downloaded" -> downloaded(user, parts[4], p)
            path.startsWith("/readerapi/v3/offline/bookId/") && parts.last() == "remove" -> {
                user.downloads[parts[4]]?.removeAll { it.deviceId == p["deviceId"] }
                json(JSONObject().put("downloadedBooks", downloadedBooks(user)))
            }
            path.startsWith("/readerapi/v3/book/") && parts.last() == "content" -> {
                val book = books.find { it.id == parts[3] && it.id in user.library } ?: return error(404, "No such book in your library.")
                Triple(200, "text/html", content(book).toByteArray())
            }
            path.startsWith("/readerapi/v3/store/book/") && parts.last() == "add" -> {
                val book = books.find { it.id == parts[4] } ?: return error(404, "No such book.")
                if (!isFree(book) && p["purchased"] != "true") return error(402, "The book has not been paid for.")
                user.library.getOrPut(book.id) { clock++ }
                json(JSONObject().put("library", JSONArray(user.library.keys)))
            }
            else -> error(404, "Unknown request $path")
        }
    }

    private fun library(user: User, p: Map<String, String>): Triple<Int, String, ByteArray> {
        val owned = books.filter { it.id in user.library }
        val tab = when (p["tab"]) {
            "Downloaded" -> owned.filter { b -> user.downloads[b.id].orEmpty().any { it.deviceId == p["deviceId"] } }
            "Recent" -> owned.sortedByDescending { user.library[it.id] }
            else -> owned
        }
        val skip = p["skip"]?.toIntOrNull() ?: 0
        val limit = p["limit"]?.toIntOrNull() ?: 12
        val page = JSONArray(tab.drop(skip).take(limit).map { bookJson(it) })
        return json(JSONObject().put("books", page).put("downloadsPerBook", downloadsPerBook.toString())
            .put("readOnlineOnApp", true).put("downloadedBooks", downloadedBooks(user)))
    }

    private fun mayDownload(user: User, bookId: String, deviceId: String): Boolean {
        val devices = user.downloads[bookId].orEmpty()
        return devices.size < downloadsPerBook || devices.any { it.deviceId == deviceId }
    }

    private fun download(user: User, bookId: String, p: Map<String, String>): Triple<Int, String, ByteArray> {
        val book = books.find { it.id == bookId && it.id in user.library } ?: return error(404, "No such book in your library.")
        if (!mayDownload(user, bookId, p["deviceId"].orEmpty())) return error(403, "Device limit reached for this book.")
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            out.putNextEntry(ZipEntry("index.html"))
            out.write(content(book).toByteArray())
            out.putNextEntry(ZipEntry("book.json"))
            out.write(bookJson(book).toString().toByteArray())
        }
        return Triple(200, "application/octet-stream", zip.toByteArray())
    }

    private fun downloaded(user: User, bookId: String, p: Map<String, String>): Triple<Int, String, ByteArray> {
        if (bookId !in user.library) return error(404, "No such book in your library.")
        val deviceId = p["deviceId"].orEmpty()
        if (!mayDownload(user, bookId, deviceId)) return error(403, "Device limit reached for this book.")
        val devices = user.downloads.getOrPut(bookId) { mutableListOf() }
        if (devices.none { it.deviceId == deviceId }) devices += Device(deviceId, p["model"].orEmpty())
        return json(JSONObject().put("downloadedBooks", downloadedBooks(user)))
    }

    private fun downloadedBooks(user: User) = JSONArray(user.downloads.filterValues { it.isNotEmpty() }.map { (id, devices) ->
        JSONObject().put("bookId", id)
            .put("devices", JSONArray(devices.map { JSONObject().put("deviceId", it.deviceId).put("model", it.model) }))
    })

    private fun isFree(book: Book) = book.price == "0" || book.mrp == "0"

    private fun content(book: Book) = "<h1>${book.title}</h1><p>${book.author}</p>"

    private fun bookJson(book: Book) = JSONObject().put("spayee:resource", JSONObject().put("id", book.id)
        .put("title", book.title).put("author", book.author).put("type", book.type)
        .put("thumbnailUrl", "").put("price", book.price).put("mrp", book.mrp))

    private fun json(body: JSONObject) = Triple(200, "application/json", body.toString().toByteArray())

    private fun error(code: Int, message: String) = Triple(code, "application/json",
        JSONObject().put("status", "error").put("message", message).put("errorCode", code).toString().toByteArray())

    companion object {
        private var running: ReaderServer? = null

        /** Starts one server on the port of the given base URL, unless the last one started is at that URL. */
        @JvmStatic
        @Synchronized
        fun ensureRunning(baseUrl: String): ReaderServer =
            running?.takeIf { it.url == baseUrl } ?: ReaderServer(URI(baseUrl).port).start()

        /** The store: fourteen free books of the three kinds and two priced ones. */
        @JvmStatic
        fun catalogue(): List<Book> {
            val types = listOf("reflow", "fixed", "pdf")
            return (1..16).map { n ->
                val priced = n > 14
                Book("book-$n", "Book $n", "Author ${(n - 1) % 5 + 1}", types[(n - 1) % 3],
                    if (priced) "${n * 10}" else "0", if (priced) "${n * 12}" else "0")
            }
        }
    }
}
