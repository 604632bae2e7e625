// Stand-in for the native engine's camera preview view (us.zoom.common.ps.render.view.ZmPSCameraView):
// no renderer exists here, so it keeps its settings and draws a plain dark rounded frame while started.
package us.zoom.common.ps.render.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belrozo.videobox.view.video.VideoRenderer

class ZmPSCameraView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 44, 52) }
    private var type: VideoRenderer.Type? = null
    private var radius = 0f
    var currentDisplayRotation: Int? = null
        private set
    var isStarted = false
        private set

    fun init(context: Context, type: VideoRenderer.Type, transparent: Boolean, mirror: Boolean) {
        this.type = type
    }

    fun setRoundRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun setFeatureEnabled(enabled: Boolean) {}

    fun bindLifecycleOwner(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                isStarted = false
            }
        })
    }

    fun start() {
        isStarted = true
        invalidate()
    }

    fun setDisplayRotation(rotation: Int) {
        currentDisplayRotation = rotation
    }

    override fun onDraw(canvas: Canvas) {
        if (isStarted) {
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        }
    }
}
