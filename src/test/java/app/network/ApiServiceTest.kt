package app.network

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.ReaderServer
import util.PrefsStore

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val server = ReaderServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun aCallAnswersSuccessOrAnErrorAsNetworkResult() {
        val prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication())
        prefs.putString("readerServer", server.url)
        prefs.putString("userId", "reader-1")
        prefs.putString("authToken", "token-1")
        val api = ApiClient.readerApi().create(ApiService::class.java)

        val user = runBlocking { api.getUserByIdAsync() }
        assertTrue((user as NetworkResult.Success).body.contains("\"userId\":\"reader-1\""))

        prefs.putString("authToken", "")
        val refused = runBlocking { api.getUserByIdAsync() }
        assertEquals(401, (refused as NetworkResult.NetworkError).code)
        assertEquals("Please sign in again.", ErrorInfo(refused).message)
    }
}
