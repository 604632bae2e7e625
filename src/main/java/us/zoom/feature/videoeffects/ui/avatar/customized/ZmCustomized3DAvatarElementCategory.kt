/*
 * Pairs a model category code with a color category code, where zero means unset.
 */
package us.zoom.feature.videoeffects.ui.avatar.customized

import java.io.Serializable

data class ZmCustomized3DAvatarElementCategory(
    val modelCategory: Int = 0,
    val colorCategory: Int = 0
) : Serializable {

    /**
     * Model takes precedence when both are nonzero: (3, 5) yields 3, (0, 5) yields 5, and (0, 0)
     * yields 0.
     */
    fun getCategoryValue(): Int {
        return when {
            isModel -> modelCategory
            isColor -> colorCategory
            else -> 0
        }
    }

    val isColor: Boolean
        get() = colorCategory != 0

    val isModel: Boolean
        get() = modelCategory != 0
}
