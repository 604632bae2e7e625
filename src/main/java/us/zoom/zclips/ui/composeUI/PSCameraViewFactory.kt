/*
 * Builds a ZmPSCameraView for a given context and configures it for ZClips recording video. It
 * applies the pixel corner radius, calls setFeatureEnabled(false), binds the view to the lifecycle
 * owner, and then starts the view.
 */
package us.zoom.zclips.ui.composeUI

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.belrozo.videobox.view.video.VideoRenderer
import us.zoom.common.ps.render.view.ZmPSCameraView

internal class PSCameraViewFactory(
    private val roundCornerRadiusPx: Float,
    private val lifecycleOwner: LifecycleOwner
) :
    (Context) -> ZmPSCameraView {
    override fun invoke(context: Context): ZmPSCameraView {
        return ZmPSCameraView(context).apply {
            init(context, VideoRenderer.Type.ZClipsRecordingVideo, true, true)
            setRoundRadius(roundCornerRadiusPx)
            setFeatureEnabled(false)
            bindLifecycleOwner(lifecycleOwner)
            start()
        }
    }
}
