package us.zoom.proguard

import android.app.Application

/** A monitoring module that hooks itself into the application. */
interface ApmModule {
    val name: String
    val version: Int
    fun register(app: Application)
    fun unregister(app: Application)
}
