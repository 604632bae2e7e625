package us.zoom.proguard

import android.widget.Toast
import com.spayee.applicationlevel.ApplicationLevel

/** Shows a toast through the application context. */
object ToastHelper {
    @JvmStatic
    fun show(text: String?, duration: Int) {
        Toast.makeText(ApplicationLevel.getInstance(), text, duration).show()
    }
}
