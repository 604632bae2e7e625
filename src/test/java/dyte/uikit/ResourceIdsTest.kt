/*
 * Checks that the fixed ids in DimenRes and DrawableRes resolve to the right resources: the
 * spacing dimension equals 16 dp in pixels at the test density, and each drawable id has the
 * expected entry name.
 */
package dyte.uikit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {

    @Test
    fun fixedIdsThePluginSheetUsesNameItsResources() {
        val resources = RuntimeEnvironment.getApplication().resources

        assertEquals((16 * resources.displayMetrics.density).toInt(), resources.getDimensionPixelSize(DimenRes.dyte_vertical_spacing_16))
        assertEquals("ic_close_24", resources.getResourceEntryName(DrawableRes.ic_close_24))
        assertEquals("ic_plugin_24", resources.getResourceEntryName(DrawableRes.ic_plugin_24))
    }
}
