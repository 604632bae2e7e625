/*
 * Builds Retrofit instances for three base paths under the reader server from ApplicationLevel,
 * each with a new OkHttp client. Every request passes through AuthInterceptor, which appends org,
 * user, platform and version query parameters and adds two token headers. Stetho then sees each
 * request as a network interceptor. Bodies are converted as plain text for String and scalar types
 * and as lenient JSON otherwise.
 */
package app.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.GsonBuilder
import com.spayee.applicationlevel.ApplicationLevel
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient {

    companion object {
        /**
         * Each call builds a fresh client and Retrofit; endpoint paths resolve under the suffix,
         * so through tApi the path user/getById becomes server + "t/api/user/getById".
         */
        fun readerApi(): Retrofit = createRetrofit(server() + "readerapi/")
        fun tApi(): Retrofit = createRetrofit(server() + "t/api/")
        fun contentApi(): Retrofit = createRetrofit(server() + "t/api/content/")

        /** The reader REST server named by the settings (ApplicationLevel.readerServer). */
        private fun server(): String = ApplicationLevel.getInstance().readerServer

        fun createRetrofit(baseUrl: String): Retrofit {

            val httpClient = OkHttpClient.Builder()

            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            httpClient.addInterceptor(loggingInterceptor)

            // OkHttp runs network interceptors after all application interceptors, so Stetho sees
            // the request with the parameters and headers AuthInterceptor adds below.
            httpClient.addNetworkInterceptor(StethoInterceptor())

            httpClient.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)

            httpClient.addInterceptor(AuthInterceptor())

            val gson = GsonBuilder().setLenient().create()

            // Scalars is registered before Gson, so String and primitive bodies are read as raw
            // text and any other type falls through to the lenient Gson converter.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(NetworkResultCallAdapterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build()

            return retrofit
        }

        private class AuthInterceptor : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val request = chain.request()
                val instance = ApplicationLevel.getInstance()
                // addQueryParameter appends rather than replaces, so a path with its own query
                // keeps it: deleteProfile ends
                // ...deleteOwnProfile?deleteProfileAgree=true&orgId=...&userId=...
                val url = request.url.newBuilder()
                    .addQueryParameter("orgId", instance.orgId)
                    .addQueryParameter("userId", instance.userId)
                    .addQueryParameter("mobile", "mobile")
                    .addQueryParameter("os", "android")
                    .addQueryParameter("platform", "android")
                    .addQueryParameter("version", instance.appVersion)
                    .build()

                // Both headers are read from ApplicationLevel on every request, so new tokens take
                // effect on the next call without rebuilding the client.
                val requestBuilder = request.newBuilder()
                    .addHeader("Authorization", instance.getMircoToken())
                    .addHeader("authToken", instance.authToken)
                    .url(url)
                    .build()

                return chain.proceed(requestBuilder)
            }
        }
    }
}
