package us.zoom.proguard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The app's base fragment. */
open class BaseFragment : Fragment() {

    /** 1: this fragment's child manager, 2: its activity's manager, else the one it sits in; null when not added. */
    fun getFragmentManagerByType(type: Int): FragmentManager? {
        if (!isAdded) return null
        return when (type) {
            1 -> childFragmentManager
            2 -> requireActivity().supportFragmentManager
            else -> parentFragmentManager
        }
    }
}
