/*
 * Stand-in for the native video-effects engine, which renders 3D avatars, virtual backgrounds and
 * video filters and downloads their assets; that native layer cannot be had here. It keeps the
 * catalogue, what is applied or selected and what is downloaded, finishes each download on the next
 * pass of the main looper and calls its listeners back on the main thread. Nothing is rendered.
 */
package us.zoom.common.effects

import android.os.Handler
import android.os.Looper

class VideoEffectsEngine {

    class Avatar(val type: Int, val index: Int, val name: String, val isCustom: Boolean, var isDownloaded: Boolean)

    class Background(val id: Int, val name: String, val path: String?, val isBlur: Boolean, val isCustom: Boolean)

    class Filter(val type: Int, val index: Int, val name: String, var isDownloaded: Boolean)

    /** The engine's callbacks, on the main thread. */
    interface Listener {
        fun onDataDownloaded(result: Boolean, type: Int, index: Int, category: Int) {}
        fun onDefaultComponentsDownloaded(result: Boolean) {}
        fun onAvatarElementsDownloaded(result: Boolean, type: Int, index: Int) {}
        fun onAvatarAdded(avatar: Avatar) {}
        fun onAvatarRemoved(avatar: Avatar) {}
        fun onAvatarChanged(avatar: Avatar) {}
        fun onBackgroundChanged(background: Background) {}
        fun onFilterChanged(filter: Filter, selected: Boolean) {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()
    private var downloads = 0
    private var nextCustomIndex = 0

    val avatars = mutableListOf(
        Avatar(TYPE_BUILT_IN, 0, "Cat", isCustom = false, isDownloaded = true),
        Avatar(TYPE_BUILT_IN, 1, "Robot", isCustom = false, isDownloaded = false),
        Avatar(TYPE_BUILT_IN, 2, "Panda", isCustom = false, isDownloaded = true),
    )
    var appliedAvatar: Avatar? = null
        private set

    val backgrounds = mutableListOf(
        Background(0, "None", null, isBlur = false, isCustom = false),
        Background(1, "Blur", null, isBlur = true, isCustom = false),
        Background(2, "Beach", "builtin://beach", isBlur = false, isCustom = false),
        Background(3, "Office", "builtin://office", isBlur = false, isCustom = false),
    )
    var selectedBackground: Background = backgrounds[0]
        private set

    val filters = listOf(
        Filter(0, 0, "None", isDownloaded = true),
        Filter(0, 1, "Sepia", isDownloaded = true),
        Filter(0, 2, "Mono", isDownloaded = false),
        Filter(0, 3, "Vintage", isDownloaded = true),
    )
    var selectedFilter: Filter = filters[0]
        private set

    /** True while a download is under way. */
    val isProcessing: Boolean
        get() = downloads > 0

    fun addListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun findAvatar(type: Int, index: Int): Avatar? = avatars.firstOrNull { it.type == type && it.index == index }

    /** False when the avatar is unknown, not downloaded or already applied. */
    fun applyAvatar(type: Int, index: Int): Boolean {
        val avatar = findAvatar(type, index)?.takeIf { it.isDownloaded && it !== appliedAvatar } ?: return false
        appliedAvatar = avatar
        notify { it.onAvatarChanged(avatar) }
        return true
    }

    /** Takes the avatar off; false when it is not the applied one. */
    fun removeAvatar(type: Int, index: Int): Boolean {
        val avatar = appliedAvatar?.takeIf { it.type == type && it.index == index } ?: return false
        appliedAvatar = null
        notify { it.onAvatarChanged(avatar) }
        return true
    }

    /** Downloads an avatar's data; reported through onDataDownloaded with CATEGORY_AVATAR. */
    fun downloadAvatar(type: Int, index: Int): Boolean {
        val avatar = findAvatar(type, index)?.takeIf { !it.isDownloaded } ?: return false
        download(avatar) { it.onDataDownloaded(true, type, index, CATEGORY_AVATAR) }
        return true
    }

    /** Downloads all elements of a customized avatar; reported through onAvatarElementsDownloaded. */
    fun downloadAvatarElements(type: Int, index: Int): Boolean {
        val avatar = findAvatar(type, index)?.takeIf { it.isCustom } ?: return false
        download(avatar) { it.onAvatarElementsDownloaded(true, type, index) }
        return true
    }

    val customizedAvatarCount: Int
        get() = avatars.count { it.isCustom }

    /**
     * Adds a customized avatar made of the default components, which are then downloaded and
     * reported through onDefaultComponentsDownloaded. False at MAX_CUSTOMIZED_AVATARS.
     */
    fun addCustomizedAvatar(): Boolean {
        if (customizedAvatarCount >= MAX_CUSTOMIZED_AVATARS) return false
        nextCustomIndex++
        val avatar = Avatar(TYPE_CUSTOMIZED, nextCustomIndex, "Custom $nextCustomIndex", isCustom = true, isDownloaded = false)
        avatars.add(avatar)
        notify { it.onAvatarAdded(avatar) }
        download(avatar) { it.onDefaultComponentsDownloaded(true) }
        return true
    }

    fun deleteCustomizedAvatar(type: Int, index: Int): Boolean {
        val avatar = findAvatar(type, index)?.takeIf { it.isCustom } ?: return false
        avatars.remove(avatar)
        if (appliedAvatar === avatar) appliedAvatar = null
        notify { it.onAvatarRemoved(avatar) }
        return true
    }

    fun findBackground(id: Int): Background? = backgrounds.firstOrNull { it.id == id }

    /** Blur cannot be combined with an avatar. */
    fun isBlocked(id: Int): Boolean = findBackground(id)?.isBlur == true && appliedAvatar != null

    /** False when the background is unknown, blocked or already selected. */
    fun selectBackground(id: Int): Boolean {
        val background = findBackground(id)?.takeIf { it !== selectedBackground && !isBlocked(id) } ?: return false
        selectedBackground = background
        notify { it.onBackgroundChanged(background) }
        return true
    }

    /** Adds each image as a customized background; returns the ones added. */
    fun addBackgrounds(paths: List<String>): List<Background> {
        val added = paths.filter { path -> backgrounds.none { it.path == path } }.distinct().map { path ->
            Background(backgrounds.maxOf { it.id } + 1, path.substringAfterLast('/'), path, isBlur = false, isCustom = true)
                .also { backgrounds.add(it) }
        }
        added.forEach { background -> notify { it.onBackgroundChanged(background) } }
        return added
    }

    /** Deletes a customized background; the selection falls back to the first one. */
    fun removeBackground(id: Int): Boolean {
        val background = findBackground(id)?.takeIf { it.isCustom } ?: return false
        backgrounds.remove(background)
        if (selectedBackground === background) selectedBackground = backgrounds[0]
        notify { it.onBackgroundChanged(background) }
        return true
    }

    fun findFilter(type: Int, index: Int): Filter? = filters.firstOrNull { it.type == type && it.index == index }

    /** False when the filter is unknown, not downloaded or already selected. */
    fun selectFilter(type: Int, index: Int): Boolean {
        val filter = findFilter(type, index)?.takeIf { it.isDownloaded && it !== selectedFilter } ?: return false
        val previous = selectedFilter
        selectedFilter = filter
        notify { it.onFilterChanged(previous, false) }
        notify { it.onFilterChanged(filter, true) }
        return true
    }

    /** Downloads a filter's data; reported through onDataDownloaded with CATEGORY_FILTER. */
    fun downloadFilter(type: Int, index: Int): Boolean {
        val filter = findFilter(type, index)?.takeIf { !it.isDownloaded } ?: return false
        download(filter) { it.onDataDownloaded(true, type, index, CATEGORY_FILTER) }
        return true
    }

    /** Marks the avatar or filter downloaded on the next pass of the main looper, then reports it. */
    private fun download(target: Any, report: (Listener) -> Unit) {
        downloads++
        handler.post {
            downloads--
            when (target) {
                is Avatar -> target.isDownloaded = true
                is Filter -> target.isDownloaded = true
            }
            notify(report)
        }
    }

    private fun notify(call: (Listener) -> Unit) {
        listeners.toList().forEach(call)
    }

    companion object {
        const val CATEGORY_FILTER = 1
        const val CATEGORY_AVATAR = 5
        const val TYPE_BUILT_IN = 0
        const val TYPE_CUSTOMIZED = 1
        const val MAX_CUSTOMIZED_AVATARS = 3
    }
}
