package us.zoom.proguard

/** A video effect other than an avatar, background or filter, as EffectCallbackListener reports it. */
data class VideoEffect(val type: Int, val index: Int)
