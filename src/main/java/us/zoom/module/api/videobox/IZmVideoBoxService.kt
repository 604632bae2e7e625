package us.zoom.module.api.videobox

import android.app.Activity

/** The host program's video box service, found through the ServiceLocator. */
interface IZmVideoBoxService {
    fun doAction(action: Int, activity: Activity)
}
