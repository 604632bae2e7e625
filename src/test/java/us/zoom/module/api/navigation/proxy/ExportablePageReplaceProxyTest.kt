/*
 * Checks under Robolectric that the page-replace proxy follows the service returned by the service
 * router. A replacement set on that service shows up in the proxy's translate, and a path with no
 * replacement comes back as given.
 */
package us.zoom.module.api.navigation.proxy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.zoom.bridge.core.ServiceRouter
import us.zoom.module.api.navigation.ExportablePageReplaceService
import us.zoom.module.api.navigation.IExportablePageReplaceService

@RunWith(RobolectricTestRunner::class)
class ExportablePageReplaceProxyTest {

    @Test
    fun pathsGoThroughTheServiceThatTheAppRegistered() {
        val service = ServiceRouter.getService(IExportablePageReplaceService::class.java) as ExportablePageReplaceService
        service.replace("/chat/list", "/chat/list/v2")
        assertEquals("/chat/list/v2", ExportablePageReplaceProxy.translate("/chat/list"))
        assertEquals("/meeting/home", ExportablePageReplaceProxy.translate("/meeting/home"))
    }
}
