package session

/** The signed-in user's session: the bearer token that the community chat socket connects with. */
object AuthSession {
    @Volatile
    var token: String? = null

    fun accessToken(): String? = token
}
