package app.hive2

/**
 * Each method but the config is a suspend function.
 */
interface SessionController {

    val config: SessionConfig

    suspend fun startSession()

    suspend fun endSession()

    suspend fun rejoinRoom()
}
