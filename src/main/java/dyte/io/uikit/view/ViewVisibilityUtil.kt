package dyte.io.uikit.view

import android.view.View

/** Shows and hides the UI kit's views; a hidden view takes no room. */
object ViewVisibilityUtil {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
