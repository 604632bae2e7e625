/*
 * Builds and hands out the Android helper objects for one meeting session. initialize must run
 * before any getter, because every helper is a lateinit field and reading one earlier throws
 * UninitializedPropertyAccessException.
 */
package app.files

import android.app.Activity
import app.hive2.MeetingComponents

internal class UtilsProviderImpl(private val activity: Activity) : UtilsProvider {

    private var sessionState: SessionState? = null

    private lateinit var _controllerContainer: MeetingComponents
    private lateinit var videoUtils: VideoUtilsImpl
    private lateinit var platformUtils: AndroidPlatform
    private lateinit var platformPermissionsUtils : AndroidPermissions
    private lateinit var mediaUtils : MediaUtilsImpl


    override fun initialize(controllerContainer: MeetingComponents) {
        // The helpers built below keep this provider and call back into it later; for example,
        // AndroidPlatform.getBatteryLevel uses getPlatformUtils.
        _controllerContainer = controllerContainer
        this.sessionState = SessionState()

        this.mediaUtils = MediaUtilsImpl(this)
        this.videoUtils = VideoUtilsImpl(this)
        this.platformUtils = AndroidPlatform(this.activity, this)
        this.platformPermissionsUtils = AndroidPermissions(this.activity)
    }

    override fun getControllerContainer(): MeetingComponents {
        return this._controllerContainer
    }

    override fun getVideoUtils(): VideoUtils {
        return this.videoUtils
    }

    override fun getPlatformUtils(): PlatformUtils {
        return this.platformUtils
    }

    override fun permissionUtils(): PermissionRequester {
        return this.platformPermissionsUtils
    }

    override fun getMediaUtils(): MediaUtils {
        return this.mediaUtils
    }

    override fun createWebViewController(): WebViewController {
        // Each call builds a fresh WebViewManager, which creates its WebView at construction from
        // getPlatformUtils().context.
        return WebViewManager(this)
    }

}
