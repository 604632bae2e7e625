package com.spayee.applicationlevel

import android.app.Application
import us.zoom.apm.ZMActivityLifecycleMonitor
import us.zoom.bridge.core.ServiceRouter
import us.zoom.module.api.navigation.ExportablePageReplaceService
import us.zoom.module.api.navigation.IExportablePageReplaceService

class ApplicationLevel : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ZMActivityLifecycleMonitor.register(this)
        ServiceRouter.register(IExportablePageReplaceService::class.java, ExportablePageReplaceService())
    }

    /** The label for a key: the app's string resource, the key naming it in the org's label set. */
    fun getLabel(resId: Int, key: String): String = getString(resId)

    /** getLabel with the format arguments filled in. */
    fun getFormattedLabel(resId: Int, key: String, vararg args: Any?): String = getString(resId, *args)

    companion object {
        private lateinit var instance: ApplicationLevel

        @JvmStatic
        fun getInstance(): ApplicationLevel = instance
    }
}
