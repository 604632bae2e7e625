package app.hive2

interface RoomConnector {
    fun init()

    /** Either callback may be left out (null). */
    suspend fun joinRoom(onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null)

    fun leaveRoom()
}
