package us.zoom.proguard

import android.widget.Toast
import com.spayee.applicationlevel.ApplicationLevel

object ToastHelper {
    /** Shows text for duration (Toast.LENGTH_SHORT or LENGTH_LONG); null text shows nothing. */
    @JvmStatic
    fun show(text: String?, duration: Int) {
        if (text == null) return
        Toast.makeText(ApplicationLevel.getInstance(), text, duration).show()
    }
}
