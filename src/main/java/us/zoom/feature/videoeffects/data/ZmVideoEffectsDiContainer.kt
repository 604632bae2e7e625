package us.zoom.feature.videoeffects.data

import us.zoom.common.effects.VideoEffectsEngine
import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvatarViewModel
import us.zoom.feature.videoeffects.ui.videofilters.ZmVideoFilterViewModel
import us.zoom.feature.videoeffects.ui.virtualbackground.ZmVirtualBackgroundViewModel
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CallbackDataSource
import us.zoom.proguard.CusAvatarUseCase
import us.zoom.proguard.VbEmitter
import us.zoom.proguard.VbUseCase
import us.zoom.proguard.VideoFilterUseCase

/** Builds the video-effects tabs' parts once, around one effects engine. */
class ZmVideoEffectsDiContainer {
    private val engine = VideoEffectsEngine()
    private val callbackDataSource = CallbackDataSource(engine)
    private val emitter = VbEmitter(engine)
    private val avatarDataSource = AvatarDataSource(engine)
    private val virtualBackgroundDataSource = VirtualBackgroundDataSource(engine)
    private val avatarUseCase = AvatarUseCase(engine, avatarDataSource)
    private val cusAvatarUseCase = CusAvatarUseCase(engine)
    private val vbUseCase = VbUseCase(engine)
    private val videoFilterUseCase = VideoFilterUseCase(engine)

    val vFDataSource = VideoFilterDataSource(engine)

    internal val videoFilterViewModelFactory: ZmVideoFilterViewModel.Factory
        get() = ZmVideoFilterViewModel.Factory(callbackDataSource, videoFilterUseCase, emitter)

    fun viewModelFactory(): Zm3DAvatarViewModel.ViewModelFactory =
        Zm3DAvatarViewModel.ViewModelFactory(callbackDataSource, avatarUseCase, cusAvatarUseCase, emitter)

    fun getViewModelFactory(): ZmVirtualBackgroundViewModel.Factory = ZmVirtualBackgroundViewModel.Factory(vbUseCase, emitter)

    fun avatarSource(): AvatarDataSource = avatarDataSource

    fun getVirtualBackgroundItems(): VirtualBackgroundDataSource = virtualBackgroundDataSource
}
