/*
 * Presents the meeting's plugins in a bottom sheet dialog and lets the user activate or deactivate
 * one. Once the view exists, it styles the container, builds the header and list, then registers
 * an event listener whose activation and deactivation callbacks refresh the list; onDestroyView
 * removes that registration. updatePluginList relies on setupRecyclerView having assigned the
 * lateinit views, so it must run after it. Tapping a row's button toggles that plugin and closes
 * the sheet.
 */
package plugins

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dyte.uikit.ChatLayoutIds
import dyte.uikit.ChatViewIds
import dyte.uikit.DimenRes
import dyte.uikit.StyleRes
import dyte.uikit.UiKitProvider
import dyte.uikit.getDesignTokens

import app.listener.PluginListener

import pluginsdk.Plugin

import pluginevents.PluginEventBase

import tokens.BorderRadiusToken.CornerStyle

import views.RowSpacingDecoration

internal class PluginsBottomSheet : BottomSheetDialogFragment() {
  private lateinit var pluginsRecyclerView: RecyclerView
  private lateinit var pluginListAdapter: PluginListAdapter
  private lateinit var noPluginsTextView: TextView

  /**
   * Looked up lazily on first use, in onViewCreated, rather than when the fragment is constructed.
   */
  private val pluginManager by lazy { UiKitProvider.requireUiKit().meeting }
  /**
   * Holds the handle returned on registration so onDestroyView can remove it; it is null whenever
   * no listener is registered.
   */
  private var pluginEventBridge: PluginListener? = null
  private val pluginEventListener =
    object : PluginEventBase {
      override fun onPluginActivated(plugin: Plugin) {
        super.onPluginActivated(plugin)
        updatePluginList()
      }

      override fun onPluginDeactivated(plugin: Plugin) {
        super.onPluginDeactivated(plugin)
        updatePluginList()
      }

      override fun onPluginUpdated(plugin: Plugin) {}
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The style is set before super.onCreate so that the dialog created afterwards uses the bottom
    // sheet theme.
    setStyle(STYLE_NORMAL, StyleRes.AppBottomSheetDialogTheme)
    super.onCreate(savedInstanceState)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.setOnShowListener { di -> expandBottomSheet(dialog, di) }
    return dialog
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(
      ChatLayoutIds.bottom_sheet_plugins,
      container,
      false
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Makes dismiss() slide the sheet down instead of removing it at once.
    requireDialog().run { (this as BottomSheetDialog).dismissWithAnimation = true }

    GradientDrawable()
      .apply {
        setColor(getDesignTokens().colors.background.primary)

        // Only the top corners are rounded, because the sheet sits against the bottom edge of the
        // screen.
        val cornersRadius =
          getDesignTokens()
            .borderRadius
            .getRadius(
              CornerStyle.TWO,
              requireContext().resources.displayMetrics.density,
            )

        cornerRadii =
          floatArrayOf(
            cornersRadius,
            cornersRadius, // top left
            cornersRadius,
            cornersRadius, // top right
            0f,
            0f, // bottom right
            0f,
            0f, // bottom left
          )
      }
      .also { drawable ->
        view.findViewById<View>(ChatViewIds.clPluginsContainer).background = drawable
      }

    setupHeader(view)
    setupRecyclerView(view)

    // Registration comes after setupRecyclerView, since the callbacks call updatePluginList, which
    // touches the lateinit views.
    pluginEventBridge = pluginManager.addPluginEventsListener(pluginEventListener)
    updatePluginList()
  }

  override fun onDestroyView() {
    pluginEventBridge?.let { pluginManager.getPlugins().removeListener(it) }
    pluginEventBridge = null
    super.onDestroyView()
  }

  /**
   * Opens the sheet fully, and skipCollapsed makes a drag down hide it instead of stopping at the
   * collapsed height.
   */
  private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
    (dialog as BottomSheetDialog)
      .findViewById<FrameLayout>(MaterialR.id.design_bottom_sheet)
      ?.let { bottomSheet ->
        BottomSheetBehavior.from<FrameLayout>(bottomSheet).let { behavior ->
          behavior.state = BottomSheetBehavior.STATE_EXPANDED
          behavior.skipCollapsed = true
        }
      }
  }

  private fun updatePluginList() {
    val allPlugins = pluginManager.plugins.all

    if (allPlugins.isNotEmpty()) {
      pluginsRecyclerView.visibility = View.VISIBLE
      noPluginsTextView.visibility = View.GONE
      // A fresh copy is submitted each time because ListAdapter ignores a list that is the same
      // instance as the one it already holds.
      pluginListAdapter.submitList(allPlugins.toMutableList())
    } else {
      // With no plugins, the adapter keeps its previous items and only the visibility changes.
      pluginsRecyclerView.visibility = View.GONE
      noPluginsTextView.visibility = View.VISIBLE
    }
  }

  private fun setupRecyclerView(view: View) {
    pluginsRecyclerView = view.findViewById(ChatViewIds.plugins_recycler_view)
    noPluginsTextView = view.findViewById(ChatViewIds.plugins_text_view_no_plugins)

    pluginListAdapter =
      PluginListAdapter { plugin ->
        if (plugin.isActive) {
          plugin.deactivate()
        } else {
          plugin.activate()
        }

        dismiss()
      }

    pluginsRecyclerView.adapter = pluginListAdapter
    // Adds a vertical gap between rows, sized from a dimension resource.
    pluginsRecyclerView.addItemDecoration(
      RowSpacingDecoration(
        resources.getDimensionPixelSize(DimenRes.dyte_vertical_spacing_16)
      )
    )
  }

  private fun setupHeader(view: View) {
    view.findViewById<TextView>(ChatViewIds.header_text_view_title).text = "Plugins"
    view.findViewById<ImageView>(ChatViewIds.header_button_close).setOnClickListener(
        ::dismissOnClose
      )
  }

  private fun dismissOnClose(v: View){
    dismiss()
  }

}
