package utils

import com.spayee.applicationlevel.ApplicationLevel

/** Reaches the app's labels (ApplicationLevel.getLabel/getFormattedLabel) from screens. */
object AppStrings {

    @JvmStatic
    fun getApplicationLevel(): ApplicationLevel = ApplicationLevel.getInstance()
}
