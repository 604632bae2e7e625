/*
 * Forwards a path translation to whatever IExportablePageReplaceService the ServiceRouter
 * supplies, returning null when none is registered. translate passes the service's translate
 * member as a receiver function to invokeService, which looks the service up on every call.
 */
package us.zoom.module.api.navigation.proxy

import us.zoom.bridge.core.ServiceRouter
import us.zoom.module.api.navigation.IExportablePageReplaceService
import us.zoom.proguard.DebugAssert

object ExportablePageReplaceProxy {

    @JvmStatic
    fun translate(path: String): String? =
        invokeService(path, IExportablePageReplaceService::translate)

    // Runs the block on the registered service, or reports its absence and yields null.
    private fun invokeService(
        path: String,
        block: IExportablePageReplaceService.(String) -> String
    ): String? {
        // No caching: a service registered later is picked up on the next call.
        val service = ServiceRouter.getService(IExportablePageReplaceService::class.java)
        if (service != null) {
            return service.block(path)
        }
        DebugAssert.fail("The service IExportablePageReplaceService doesn't exist!")
        return null
    }

}
