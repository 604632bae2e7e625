package app.files

/**
 * The platform services handed to the meeting core: platform facts, runtime permissions and plugin
 * web views.
 */
interface UtilsProvider {
    fun getPlatformUtils(): PlatformUtils

    fun permissionUtils(): PermissionRequester

    fun createWebViewController(): WebViewController
}
