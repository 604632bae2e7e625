/*
 * Deletes a customized avatar through the engine; an item not marked custom returns false and the
 * engine is never called.
 */
package us.zoom.proguard

import us.zoom.common.effects.VideoEffectsEngine

/** Customized avatars. */
class CusAvatarUseCase(private val engine: VideoEffectsEngine) {
    fun delete(item: AvatarItem): Boolean = item.isCustom && engine.deleteCustomizedAvatar(item.type, item.index)
}
