package us.zoom.feature.videoeffects.data

import android.app.Application
import com.spayee.applicationlevel.ApplicationLevel

/** The video-effects module of the running application. */
class ZmVideoEffectsServiceImpl private constructor(private val application: Application) {
    val videoEffectsDiContainer = ZmVideoEffectsDiContainer()

    companion object {
        private var instance: ZmVideoEffectsServiceImpl? = null

        /** One service per application: a new start of the application gets a new one. */
        @JvmStatic
        fun getInstance(): ZmVideoEffectsServiceImpl {
            val application = ApplicationLevel.getInstance()
            return instance?.takeIf { it.application === application }
                ?: ZmVideoEffectsServiceImpl(application).also { instance = it }
        }
    }
}
