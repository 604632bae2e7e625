package common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A service that runs its work on its own scope, which lives as long as the service. */
abstract class ScopedService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun serviceScope(): CoroutineScope = scope
}
