// Stand-in for the native messenger instance: holds the messenger and starts the deep-link
// join-request repository that the project's code builds on it.
package us.zoom.proguard

import com.belrozo.videobox.deeplink.DeepLinkRequestJoiningRepositoryImpl
import com.belrozo.videobox.ptapp.ZoomMessenger

class MessengerInstance {
    val zoomMessenger: ZoomMessenger? = ZoomMessenger()

    val deepLinkRequestJoiningRepository: DeepLinkRequestJoiningRepository by lazy {
        DeepLinkRequestJoiningRepositoryImpl(this).apply { init() }
    }
}
