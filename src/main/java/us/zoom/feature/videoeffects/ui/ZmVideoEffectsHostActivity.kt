package us.zoom.feature.videoeffects.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvatarFragment
import us.zoom.feature.videoeffects.ui.videofilters.ZmVideoFilterFragment
import us.zoom.feature.videoeffects.ui.virtualbackground.ZmVirtualBackgroundFragment
import us.zoom.videomeetings.R

/** Shows the video-effects tabs: 3D avatar, virtual background and video filter. */
class ZmVideoEffectsHostActivity : AppCompatActivity() {
    private val tabs: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.zm_video_effects_tab_avatar to ::Zm3DAvatarFragment,
        R.string.zm_video_effects_tab_background to ::ZmVirtualBackgroundFragment,
        R.string.zm_video_effects_tab_filter to ::ZmVideoFilterFragment,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zm_video_effects_host)
        val tabLayout = ActivityCompat.requireViewById<TabLayout>(this, R.id.tabs)
        tabs.forEach { (title, _) -> tabLayout.addTab(tabLayout.newTab().setText(title)) }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        if (savedInstanceState == null) showTab(0)
    }

    private fun showTab(position: Int) {
        supportFragmentManager.beginTransaction().replace(R.id.container, tabs[position].second()).commit()
    }
}
