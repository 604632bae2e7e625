package com.spayee.applicationlevel

import android.app.Application
import android.os.Build
import app.util.IapLoggingInitializer
import com.abhinaytrader.learners.R
import us.zoom.apm.ZMActivityLifecycleMonitor
import us.zoom.bridge.core.ServiceRouter
import us.zoom.module.api.navigation.ExportablePageReplaceService
import us.zoom.module.api.navigation.IExportablePageReplaceService
import us.zoom.proguard.MessengerInstance
import util.PrefsStore

class ApplicationLevel : Application() {

    /** The signed-in reader account, kept in the settings. */
    val userId: String get() = PrefsStore.getInstance(this).getString("userId")
    val orgId: String get() = PrefsStore.getInstance(this).getString("orgId")
    val authToken: String get() = PrefsStore.getInstance(this).getString("authToken")

    fun getMircoToken(): String = PrefsStore.getInstance(this).getString("microToken")

    /** The reader REST server, from the setting "readerServer" or else R.string.reader_server. */
    val readerServer: String
        get() = PrefsStore.getInstance(this).getString("readerServer").ifEmpty { getString(R.string.reader_server) }

    val appVersion: String get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    val deviceName: String get() = Build.MANUFACTURER + " " + Build.MODEL
    val osVersion: String get() = Build.VERSION.RELEASE

    /** The messenger layer, started with the app: its deep-link join requests reach their repository. */
    lateinit var messengerInstance: MessengerInstance
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        ZMActivityLifecycleMonitor.register(this)
        ServiceRouter.register(IExportablePageReplaceService::class.java, ExportablePageReplaceService())
        messengerInstance = MessengerInstance(this)
        IapLoggingInitializer.enable()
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
