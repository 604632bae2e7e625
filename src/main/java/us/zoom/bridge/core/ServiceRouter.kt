package us.zoom.bridge.core

import java.util.concurrent.ConcurrentHashMap

/** Finds the registered implementation of a module's service interface. */
object ServiceRouter {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    @JvmStatic
    fun <T : Any> getService(type: Class<T>): T? = type.cast(services[type])
}
