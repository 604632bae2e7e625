/*
 * Checks ApiService calls against a ReaderServer that each test instance starts and stops after
 * its test. The first test points the shared ApiClient at that server through PrefsStore keys,
 * then compares the suspending calls, which return a NetworkResult, with the blocking Call form.
 * The second test builds its own Retrofit with NetworkResultCallAdapterFactory and a call factory
 * that records every outgoing Request, so both login requests can be inspected.
 */
package app.network

import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.ReaderServer
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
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
        // All three preference keys are written before the service is created and before any call
        // is made.
        val api = ApiClient.readerApi().create(ApiService::class.java)

        val user = runBlocking { api.getUserByIdAsync() }
        assertTrue((user as NetworkResult.Success).body.contains("\"userId\":\"reader-1\""))
        // the session token goes in a header, not the URL
        val sent = api.getUserById().execute().raw()
        assertEquals(200, sent.code)
        assertNull(sent.request.url.queryParameter("authToken"))

        // With an empty token the server answers 401. The suspending call returns that as
        // NetworkError with the code instead of throwing, and ErrorInfo maps 401 to the sign-in
        // message.
        prefs.putString("authToken", "")
        val refused = runBlocking { api.getUserByIdAsync() }
        assertEquals(401, (refused as NetworkResult.NetworkError).code)
        assertEquals("Please sign in again.", ErrorInfo(refused).message)
    }

    @Test
    fun bothLoginsSendThePasswordInTheBodyNotTheUrl() {
        val sent = mutableListOf<Request>()
        // The call factory appends each Request before handing it to a fresh OkHttpClient, so sent
        // holds what went out, in call order.
        val api = Retrofit.Builder().baseUrl(server.url).callFactory { sent += it; OkHttpClient().newCall(it) }
            .addCallAdapterFactory(NetworkResultCallAdapterFactory()).addConverterFactory(ScalarsConverterFactory.create())
            .build().create(ApiService::class.java)

        api.login_("reader@example.com", "secret-1").execute()
        runBlocking { api.login("reader@example.com", "secret-1") }

        assertEquals(2, sent.size)
        for (request in sent) {
            assertNull(request.url.queryParameter("password"))
            // value(0) reads the form body's first field, so both logins must put the password
            // first in the body.
            assertEquals("secret-1", (request.body as FormBody).value(0))
        }
    }
}
