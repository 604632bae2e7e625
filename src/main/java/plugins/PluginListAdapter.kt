/*
 * Shows plugins as RecyclerView rows, each with a name, an icon and a toggle button, and tapping
 * the button hands that row's plugin to the callback supplied by the owner. The ListAdapter diffs
 * each new submission against the current list using PluginDiffCallback. Each view holder looks up
 * its three views once and then rebinds them for every item it shows.
 */
package plugins

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

import pluginsdk.Plugin

import dyte.uikit.ChatLayoutIds
import dyte.uikit.ChatViewIds
import dyte.uikit.DrawableRes

internal class PluginListAdapter(private val onActivatePluginClick: (Plugin) -> Unit) :
  ListAdapter<Plugin, PluginListAdapter.PluginViewHolder>(
    PluginDiffCallback()
  ) {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
    val inflater = LayoutInflater.from(parent.context)

    return PluginViewHolder(
      inflater.inflate(ChatLayoutIds.list_item_plugin, parent, false),
      onActivatePluginClick,
    )
  }

  override fun onBindViewHolder(holder: PluginViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  class PluginViewHolder(
    itemView: View,
    private val onActivatePluginClick: (Plugin) -> Unit,
  ) : RecyclerView.ViewHolder(itemView) {
    private val nameTextView: TextView = itemView.findViewById(ChatViewIds.plugin_text_view_name)
    private val iconImageView: ImageView = itemView.findViewById(ChatViewIds.plugin_image_view_icon)
    private val activateImageView: ImageView =
      itemView.findViewById(ChatViewIds.plugin_image_view_activate)

    fun bind(plugin: Plugin) {
      nameTextView.text = plugin.name
      iconImageView.load(plugin.picture)
      // The listener is reset on every bind so a recycled row reports the plugin it now shows, not
      // one it showed earlier.
      activateImageView.setOnClickListener { onActivatePluginClick(plugin) }
      // Active plugins get a close icon and inactive ones the plugin icon, so the same button
      // reads as either deactivate or activate.
      activateImageView.setImageResource(
        if (plugin.isActive) {
          DrawableRes.ic_close_24
        } else {
          DrawableRes.ic_plugin_24
        }
      )
    }
  }
}

private class PluginDiffCallback : DiffUtil.ItemCallback<Plugin>() {
  override fun areItemsTheSame(oldItem: Plugin, newItem: Plugin): Boolean {
    // Rows are matched across the old and new lists by id alone.
    return oldItem.id == newItem.id
  }

  override fun areContentsTheSame(oldItem: Plugin, newItem: Plugin): Boolean {
    // Only a change of isActive counts as new content, so a matched row is rebound when its active
    // state flips.
    return oldItem.isActive == newItem.isActive
  }
}
