/*
 * Declares the HTTP endpoints that Retrofit turns into calls; the base path each one hits depends
 * on which ApiClient Retrofit instance creates the implementation. Methods come in two styles:
 * plain Call objects, and suspend functions returning NetworkResult with ErrorInfo as the error
 * type, adapted by the factory ApiClient registers. The org, user and token values ApiClient's
 * interceptor adds to every request are not declared here. Defaults such as deviceId, model and
 * osversion are read from ApplicationLevel on each call that leaves them out.
 */
package app.network

import app.auth.VerificationResponse
import app.auth.ResetPasswordResponse
import app.auth.VerifyEmailOtpResponse
import app.requests.LiveSessionRequest
import app.search.SearchSuggestionResponse
import com.google.gson.JsonObject
import com.spayee.applicationlevel.ApplicationLevel
import com.spayee.reader.entities.MembershipCourseResponse
import com.spayee.reader.entities.MembershipModel
import com.spayee.reader.models.ContinueWatchingResponse
import com.spayee.reader.models.HomeFeedResponse
import com.spayee.reader.models.IPInfo
import com.spayee.reader.models.LibraryFilterModel
import com.spayee.reader.models.LiveClassResponse
import com.spayee.reader.models.LiveSessionModel
import com.spayee.reader.models.LiveSessionsListResponse
import com.spayee.reader.models.SubFilterResponse
import com.spayee.reader.models.UpdateTimeResponse
import com.spayee.reader.models.ZoomMeetingResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import util.AppUtils

/**
 * All network calls to be added as functions to this interface
 *
 */
interface ApiService {


    /**
     * A POST with no body: phone and token travel only in the query string, and the reply is typed
     * as VerificationResponse.
     */
    @POST("signup/mobile/sendotp")
    suspend fun sendSignupOtp(
        @Query("phone") phone: String,
        @Query("token") token: String
    ): NetworkResult<VerificationResponse, ErrorInfo>

    @GET("user/getByRefercode")
    fun getUserByReferCode(@Query("referCode") referCode: String): Call<String>

    /**
     * userData is sent as a single query value, URL-encoded by Retrofit, and the Void result means
     * callers act only on the response status.
     */
    @POST("users/{user_id}/profile")
    fun updateUserProfile(
        @Path("user_id") userId: String,
        @Query("userData") userData: String
    ): Call<Void>

    /**
     * Suspend twin of updateUserProfile on the same path, for coroutine callers that want a
     * NetworkResult instead of a Call.
     */
    @POST("users/{user_id}/profile")
    suspend fun updateUserProfileAsync(
        @Path("user_id") userId: String,
        @Query("userData") userData: String
    ): NetworkResult<Void, ErrorInfo>


    /**
     * Declared as a property, so each read builds a new Call; a Retrofit Call runs only once, so a
     * retry needs a fresh read.
     */
    @get:GET("content/users/courses")
    val continueWatchingCourses: Call<ContinueWatchingResponse>


    @POST("bs/users/addLiveSession")
    fun addLiveSession(
        @Query("liveSessionId") liveSessionId: String,
        @Query("registrationMode") registrationMode: String
    ): Call<String>

    /**
     * The deleteProfileAgree=true query is part of the path template, so every call sends it and
     * callers cannot leave it out.
     */
    @POST("users/{user_id}/deleteOwnProfile?deleteProfileAgree=true")
    fun deleteProfile(@Path("user_id") userId: String): Call<Void>


    /**
     * No user argument: the only user-identifying values on this request are those ApiClient's
     * interceptor adds.
     */
    @GET("user/getById")
    fun getUserById(): Call<String>

    @GET("user/getById")
    suspend fun getUserByIdAsync(): NetworkResult<String, ErrorInfo>

    /**
     * Form-encoded, so only password goes into the body while email, campaign and device values go
     * in the query string; null query arguments are left out of the URL.
     */
    @FormUrlEncoded
    @POST("login")
    fun login_(
        @Query("email") email: String? = null,
        @Field("password") password: String? = null,
        @Query("utm_source") utmSource: String? = null,
        @Query("utm_medium") utmMedium: String? = null,
        @Query("utm_content") utmContent: String? = null,
        @Query("utm_campaign") utmCampaign: String? = null,
        @Query("app") app: String? = "android",
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
        @Query("model") model: String = ApplicationLevel.getInstance().deviceName,
        @Query("osversion") osversion: String? = ApplicationLevel.getInstance().osVersion
    ): Call<String>

    /**
     * SendEmail defaults to true and deviceId to the current device's id; user is one query value
     * that Retrofit URL-encodes.
     */
    @POST("users")
    suspend fun signUp(
        @Query("user") user: String,
        @Query("SendEmail") SendEmail: Boolean = true,
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance())
    ): NetworkResult<String, ErrorInfo>


    /**
     * Suspend version of login_ with the same split between the form field and query parameters
     * and the same defaults.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Query("email") email: String? = null,
        @Field("password") password: String? = null,
        @Query("utm_source") utmSource: String? = null,
        @Query("utm_medium") utmMedium: String? = null,
        @Query("utm_content") utmContent: String? = null,
        @Query("utm_campaign") utmCampaign: String? = null,
        @Query("app") app: String? = "android",
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
        @Query("model") model: String = ApplicationLevel.getInstance().deviceName,
        @Query("osversion") osversion: String? = ApplicationLevel.getInstance().osVersion
    ): NetworkResult<String, ErrorInfo>

    /**
     * Same login path without form encoding, so phone, group and every other value ride in the
     * query string.
     */
    @POST("login")
    suspend fun loginPhone(
        @Query("group") group: String? = null,
        @Query("phone") phone: String? = null,
        @Query("email") email: String? = null,
        @Query("utm_source") utmSource: String? = null,
        @Query("utm_medium") utmMedium: String? = null,
        @Query("utm_content") utmContent: String? = null,
        @Query("utm_campaign") utmCampaign: String? = null,
        @Query("app") app: String? = "android",
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
        @Query("model") model: String = ApplicationLevel.getInstance().deviceName,
        @Query("osversion") osversion: String? = ApplicationLevel.getInstance().osVersion
    ): NetworkResult<String, ErrorInfo>

    /**
     * Only the non-null values among id_token, auth_code, userID and accessToken appear in the
     * URL; the rest are dropped like any null query argument.
     */
    @POST("login")
    suspend fun socialLogin(
        @Query("group") group: String? = null,
        @Query("id_token") id_token: String? = null,
        @Query("auth_code") auth_code: String? = null,
        @Query("userID") userId: String? = null,
        @Query("accessToken") accessToken: String? = null,
        @Query("utm_source") utmSource: String? = null,
        @Query("utm_medium") utmMedium: String? = null,
        @Query("utm_content") utmContent: String? = null,
        @Query("utm_campaign") utmCampaign: String? = null,
        @Query("app") app: String? = "android",
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
        @Query("model") model: String = ApplicationLevel.getInstance().deviceName,
        @Query("osversion") osversion: String? = ApplicationLevel.getInstance().osVersion
    ): NetworkResult<String, ErrorInfo>


    /**
     * clientIP is the only argument without a default; each nullable one is omitted from the query
     * when null.
     */
    @POST("users/sendEmailOtp")
    suspend fun signUpWithEmailOtp(
        @Query("email") email: String? = null,
        @Query("type") type: String? = null,
        @Query("name") name: String? = null,
        @Query("clientIP") clientIP: String,
        @Query("userData") userData: String? = null,
        @Query("app") app: String? = "android",
        @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
        @Query("model") model: String = ApplicationLevel.getInstance().deviceName,
        @Query("osversion") osversion: String? = ApplicationLevel.getInstance().osVersion
    ): NetworkResult<String, ErrorInfo>

    @POST("users/verifyEmailOtp")
    suspend fun verifyEmailOtp(
        @Query("email") email: String,
        @Query("code") code: String
    ): NetworkResult<VerifyEmailOtpResponse, ErrorInfo>

    @POST("users/resetPassword/v2")
    suspend fun resetPassword(@Query("email") email: String): NetworkResult<ResetPasswordResponse, ErrorInfo>

    /**
     * Each map entry becomes one query parameter, so an empty map sends only the interceptor's
     * parameters.
     */
    @GET("users/wallet/transactions/get")
    fun getWalletTransactions(@QueryMap params: Map<String, String>): Call<String>

    @GET("bs/organizations/{org_id}/subFilters/v3")
    fun getSubFilters(
        @Path("org_id") orgId: String,
        @QueryMap params: Map<String, String>
    ): Call<SubFilterResponse>

    /**
     * orgId defaults to the current organization from ApplicationLevel; query and type are dropped
     * from the URL when null.
     */
    @GET("bs/organizations/{org_id}/suggest")
    fun searchCourses(
        @Path("org_id") orgId: String = ApplicationLevel.getInstance().orgId,
        @Query("query") query: String? = null,
        @Query("type") type: String? = null
    ): Call<SearchSuggestionResponse>

    @GET("content/public/membership/get")
    fun getMembership():  Call<MembershipModel>

    /**
     * getLiveSessions, getLiveSessionsPage and getLibrarySessions post the same LiveSessionRequest
     * body to one path and differ only in the page query: none, caller-given, or fixed to library.
     */
    @POST("livesession/get/all")
    fun getLiveSessions(@Body liveSessionRequest: LiveSessionRequest): Call<LiveSessionsListResponse>

    @POST("webhook/login/otp/validate")
    suspend fun validateLoginOtp(
        @Query("phone") phone: String,
        @Query("token") token: String,
        @Query("otp") otp: String,
        @Query("utm_source") utmSource: String,
        @Query("utm_medium") utmMedium: String,
        @Query("utm_content") utmContent: String,
        @Query("utm_campaign") utmCampaign: String
    ): NetworkResult<VerificationResponse, ErrorInfo>

    @POST("users/becomeAffiliate")
    fun becomeAffiliate(): Call<Void>

    /**
     * Public counterpart of getLiveSession: same id in the path, under the public/ prefix.
     */
    @GET("public/livesession/get/{id}")
    suspend fun getPublicLiveSession(@Path("id") liveSessionId: String): NetworkResult<LiveSessionModel, ErrorInfo>

    @GET("v1/users/circleData/get")
    fun getLibraryFilters(@QueryMap params: Map<String, String>): Call<LibraryFilterModel>

    @POST("livesession/get/all")
    fun getLiveSessionsPage(
        @Query("page") page: String,
        @Body liveSessionRequest: LiveSessionRequest
    ): Call<LiveSessionsListResponse>

    @GET("courses/description/{courseId}")
    fun getCourseDescription(
        @Path("courseId") courseId: String,
        @QueryMap params: Map<String, String>
    ): Call<String>

    /**
     * courseId is encoded into one path segment, so a slash in it becomes %2F rather than a new
     * segment.
     */
    @POST("courses/{courseId}/time/update")
    suspend fun updateCourseTime(
        @Path("courseId") courseId: String,
        @QueryMap params: Map<String, String>
    ): NetworkResult<UpdateTimeResponse, ErrorInfo>

    @GET("livesession/{id}/join")
    fun joinLiveSession(@Path("id") liveSessionId: String): Call<ZoomMeetingResponse>

    /**
     * Unlike validateLoginOtp this is a GET; a null resend leaves the parameter out, while true or
     * false is sent as text.
     */
    @GET("webhook/user/validate/send/otp")
    suspend fun sendPhoneOtp(
        @Query("phone") phone: String,
        @Query("token") token: String, @Query("resend") resend: Boolean?,
        @Query("utm_source") utmSource: String,
        @Query("utm_medium") utmMedium: String,
        @Query("utm_content") utmContent: String,
        @Query("utm_campaign") utmCampaign: String
    ): NetworkResult<VerificationResponse, ErrorInfo>

    /**
     * rating is taken as a String, so callers turn a numeric score into text before the call.
     */
    @POST("courses/{courseId}/review/add")
    fun addCourseReview(
        @Path("courseId") courseId: String,
        @Query("rating") rating: String,
        @Query("text") text: String
    ): Call<String>

    /**
     * limit and skip page through reviews as strings; with limit "10", skip "20" asks for the
     * third page of ten.
     */
    @GET("courses/{courseId}/description/reviews/get")
    fun getCourseReviews(
        @Path("courseId") courseId: String,
        @Query("limit") limit: String,
        @Query("skip") skip: String
    ): Call<String>

    @GET("content/public/store")
    fun getHomeFeed(): Call<HomeFeedResponse>

    /**
     * The result is an untyped JsonObject, so callers read its fields by name instead of through a
     * model class.
     */
    @GET("bs/organizations/{org_id}/categories/level/v2")
    fun getCategoriesByLevel(@Path("org_id") orgId: String, @QueryMap params: Map<String, String>): Call<JsonObject>

    @POST("users/emailVerify/sendEmail")
    suspend fun sendEmailVerification(@Query("email") email: String): NetworkResult<VerificationResponse, ErrorInfo>

    @POST("users/emailVerify/verifyCode")
    suspend fun verifyEmailCode(@Query("code") code: String): NetworkResult<VerificationResponse, ErrorInfo>


    /**
     * The leading slash makes this path absolute, so it replaces the Retrofit base path: the
     * request goes to /json at the host root, not under t/api/ or readerapi/.
     */
    @GET("/json")
    fun getIpInfo(): Call<IPInfo>


    /**
     * The result is the raw body text, since ApiClient's scalars converter handles String results.
     */
    @GET("new/checkout/coupon/best/get")
    fun getBestCoupon(@QueryMap params: Map<String, String>): Call<String>

    @POST("creditcodes/redeem")
    fun redeemCreditCode(@Query("code") code: String): Call<String>

    @POST("public/livesession/get/all")
    fun getPublicLiveSessions(@Body liveSessionRequest: LiveSessionRequest): Call<LiveSessionsListResponse>

    /**
     * page=library is fixed in the path, so this call always sends that query along with the
     * request body.
     */
    @POST("livesession/get/all?page=library")
    fun getLibrarySessions(@Body liveSessionRequest: LiveSessionRequest): Call<LiveSessionsListResponse>


    /**
     * Unlike validateLoginOtp, all four utm values here are required, and an empty string is still
     * sent as an empty parameter.
     */
    @GET("campaign/public/campaignClicks")
    fun getCampaignClicks(
        @Query("utm_source") utm_source: String,
        @Query("utm_medium") utm_medium: String,
        @Query("utm_content") utm_content: String,
        @Query("utm_campaign") utm_campaign: String
    ): Call<String>


    @GET("content/membership/courses/get")
    fun getMembershipCourses(@Query("membershipId") membershipId: String):  Call<MembershipCourseResponse>


    @GET("livesession/get/{id}")
    suspend fun getLiveSession(@Path("id") liveSessionId: String): NetworkResult<LiveSessionModel, ErrorInfo>

    /**
     * Both ids fill separate path segments; the result is a LiveClassResponse wrapped in
     * NetworkResult with ErrorInfo on failure.
     */
    @GET("v1/courses/{course_id}/liveclasses/{item_id}/get")
    suspend fun getLiveClass(
        @Path("course_id") courseId: String,
        @Path("item_id") itemId: String
    ): NetworkResult<LiveClassResponse, ErrorInfo>


}
