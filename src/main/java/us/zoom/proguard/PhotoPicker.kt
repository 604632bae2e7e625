package us.zoom.proguard

import android.content.Intent
import androidx.fragment.app.Fragment

object PhotoPicker {
    /**
     * Opens the system's image chooser titled titleRes; one or more picked images come back in the
     * fragment's onActivityResult with requestCode. Throws ActivityNotFoundException without one.
     */
    @JvmStatic
    fun pickPhoto(fragment: Fragment, titleRes: Int, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(titleRes)), requestCode)
    }
}
