/*
 * Wraps each Retrofit Call whose result type is NetworkResult so that every outcome arrives as a
 * successful Response holding a result. A 2xx reply becomes Success, a non-2xx reply becomes
 * NetworkError with its parsed error body and status code, and a transport failure becomes
 * UnknownError. Callers of the suspend functions therefore branch on the result instead of
 * catching exceptions.
 */
package app.network

import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/** Lets suspend functions of ApiService return NetworkResult<T, ErrorInfo> instead of throwing. */
class NetworkResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the other adapter factories for return types this one
        // does not handle.
        if (getRawType(returnType) != Call::class.java) return null
        val resultType = getParameterUpperBound(0, returnType as ParameterizedType)
        if (getRawType(resultType) != NetworkResult::class.java) return null
        // For Call<NetworkResult<User, ErrorInfo>>, bodyType is User, so the converter parses the
        // body as User.
        val bodyType = getParameterUpperBound(0, resultType as ParameterizedType)
        return object : CallAdapter<Any?, Call<NetworkResult<Any?, ErrorInfo>>> {
            override fun responseType(): Type = bodyType
            override fun adapt(call: Call<Any?>): Call<NetworkResult<Any?, ErrorInfo>> = ResultCall(call)
        }
    }

    private class ResultCall(private val delegate: Call<Any?>) : Call<NetworkResult<Any?, ErrorInfo>> {

        override fun enqueue(callback: Callback<NetworkResult<Any?, ErrorInfo>>) {
            delegate.enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    // Even an error status is reported through onResponse, so the caller's
                    // callback never sees onFailure.
                    callback.onResponse(this@ResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    callback.onResponse(this@ResultCall, Response.success(NetworkResult.UnknownError(t)))
                }
            })
        }

        private fun toResult(response: Response<Any?>): NetworkResult<Any?, ErrorInfo> {
            // The body of a successful reply may be null, for example on an empty Void reply.
            if (response.isSuccessful) return NetworkResult.Success(response.body())
            val body = try {
                // An error body that is missing or fails to parse gives a null body while the code
                // is kept, so a 404 with an HTML page yields NetworkError(null, 404).
                response.errorBody()?.string()?.let { Gson().fromJson(it, ApiErrorBody::class.java) }
            } catch (e: Exception) {
                null
            }
            return NetworkResult.NetworkError(body, response.code())
        }

        /**
         * Only IOException is turned into UnknownError here; other exceptions from execute
         * propagate.
         */
        override fun execute(): Response<NetworkResult<Any?, ErrorInfo>> = try {
            Response.success(toResult(delegate.execute()))
        } catch (e: IOException) {
            Response.success(NetworkResult.UnknownError(e))
        }

        /**
         * Clones the delegate so the copy can be executed again, wrapped the same way.
         */
        override fun clone(): Call<NetworkResult<Any?, ErrorInfo>> = ResultCall(delegate.clone())
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}
