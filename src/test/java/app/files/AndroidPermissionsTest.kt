/*
 * Robolectric tests of AndroidPermissions. Each test sets which Android permissions the shadow
 * application grants or denies, makes one request through the shared helper, then advances the
 * main looper's clock so the class's delayed checks can run. It then reads the outcome list and
 * the permissions last asked of the system. The timings show that a granted set is reported within
 * seconds. A denied one is reported only between 29 and 31 seconds after the request.
 */
package app.files

import android.Manifest
import android.app.Activity
import android.os.Looper
import app.hive2.Permission
import app.hive2.PermissionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AndroidPermissionsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val permissions = AndroidPermissions(activity)
    private val outcomes = mutableListOf<String>()

    private fun request(vararg types: PermissionType) {
        // Each type is wrapped as Permission(type, false). The two callbacks append "granted" or
        // "denied" to outcomes, so a test can check that exactly one outcome fired.
        permissions.requestPermissions(types.map { Permission(it, false) }, { outcomes += "granted" }, { outcomes += "denied" })
    }

    @Test
    fun grantedRequestAsksTheSystemAndReportsOnTheFirstCheck() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)

        request(PermissionType.CAMERA, PermissionType.BLUETOOTH)
        // Forty seconds is past the longest wait the denied test needs, so every pending check has
        // run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))

        // on API 31+ Bluetooth is asked for as BLUETOOTH_CONNECT
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A list holding a single "granted" shows the grant callback ran once and the deny
        // callback never ran.
        assertEquals(listOf("granted"), outcomes)
        assertTrue(permissions.shouldRequestBluetoothPermission())
    }

    @Test
    fun storageIsAskedForAsAPermissionTheDialogCanGrant() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        request(PermissionType.STORAGE)
        // Two seconds is enough here, so a granted storage request reports long before the denial
        // deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf("granted"), outcomes)
    }

    @Test
    fun deniedRequestReportsOnlyAfterThePollingEnds() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)

        request(PermissionType.CAMERA, PermissionType.MICROPHONE)
        // At 29 seconds the denied microphone has produced no outcome yet: the class keeps
        // checking instead of failing at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(emptyList<String>(), outcomes)

        // Two more seconds, 31 in all, passes the end of the checking, and exactly one "denied"
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("denied"), outcomes)
    }
}
