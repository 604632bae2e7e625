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

    companion object {
        private lateinit var instance: ApplicationLevel

        @JvmStatic
        fun getInstance(): ApplicationLevel = instance
    }
}
