package chat.core

import app.files.PlatformFile
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a chat file to the meeting's file store and gives back the link that the chat message
 * carries. A file goes to `<uploadUrl>/<chat uuid>/<file name>` as a POST of its bytes with its mime
 * type; the reply is JSON with the stored file's "link". The setting `chat.upload.server` (a system
 * property such as `http://127.0.0.1:8091`) sends uploads to that server, keeping the path.
 */
class ChatFileUploader(
    private val uploadUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    sealed class UploadResult {
        class Success(val url: String) : UploadResult()

        class Failure(val reason: String) : UploadResult()
    }

    @Volatile
    private var uuid: String? = null

    fun setUuid(uuid: String) {
        this.uuid = uuid
    }

    suspend fun upload(file: PlatformFile): UploadResult = withContext(Dispatchers.IO) {
        val chat = uuid ?: return@withContext UploadResult.Failure("chat uuid not set")
        val url = resolve(uploadUrl).toHttpUrl().newBuilder().addPathSegment(chat).addPathSegment(file.name).build()
        val request = Request.Builder().url(url).post(file.content.toRequestBody(file.mimeType?.toMediaTypeOrNull())).build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    UploadResult.Failure("upload refused: ${response.code}")
                } else {
                    val reply = Json.parseToJsonElement(response.body!!.string()).jsonObject
                    UploadResult.Success(reply.getValue("link").jsonPrimitive.content)
                }
            }
        } catch (e: IOException) {
            UploadResult.Failure("upload failed: ${e.message}")
        }
    }

    private fun resolve(url: String): String {
        val server = System.getProperty(SERVER)?.trimEnd('/') ?: return url
        return server + URI(url).rawPath.orEmpty()
    }

    companion object {
        const val SERVER = "chat.upload.server"
    }
}
