/*
 * Holds the error fields a server reply carries, mapped by their SerializedName keys; ErrorInfo
 * copies getMessage from a NetworkError's body into its own message.
 */
package app.network

import com.google.gson.annotations.SerializedName

class ApiErrorBody(

    @SerializedName("status")
    private val status: String? = null,

    @SerializedName("message")
   private val message: String? = null,

    @SerializedName("errorCode")
    private val errorCode: Int? = null,

    @SerializedName("type")
   private val type: String? = null

) {

    fun getMessage() = this.message
    fun getErrorCode() = this.errorCode
    fun getType() = this.type
}
