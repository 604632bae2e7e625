// Stand-in for the native messenger instance: holds the messenger (its reminders seeded from the
// settings of the context it is given) and starts the deep-link join-request repository that the
// project's code builds on it.
package us.zoom.proguard

import android.content.Context
import com.belrozo.videobox.deeplink.DeepLinkRequestJoiningRepositoryImpl
import com.belrozo.videobox.ptapp.ZoomMessenger

class MessengerInstance(context: Context? = null) {
    val zoomMessenger: ZoomMessenger? = ZoomMessenger(context)

    val deepLinkRequestJoiningRepository: DeepLinkRequestJoiningRepository =
        DeepLinkRequestJoiningRepositoryImpl(this).apply { init() }
}
