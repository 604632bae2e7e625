/*
 * Shows the virtual background choices in a recycler view and sends each tap either to the image
 * picker or to the view model's use case. Each remove, select or image-add that the use case
 * reports as successful calls refreshVideoEffects. Any event on the view model's flow also calls
 * it, but only while the view is resumed. Picked images come back through onActivityResult as URI
 * strings. A permission grant leads back to the picker, either at once or, through
 * pendingPhotoPick, on the next onResume.
 */
package us.zoom.feature.videoeffects.ui.virtualbackground

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.feature.videoeffects.data.ZmVideoEffectsServiceImpl
import us.zoom.feature.videoeffects.ui.ZmAbsVideoEffectsFragment
import us.zoom.libtools.utils.ZmOsUtils
import us.zoom.proguard.PermissionHelper
import us.zoom.proguard.PhotoPicker
import us.zoom.proguard.ToastHelper
import us.zoom.proguard.VirtualBackgroundItem
import us.zoom.videomeetings.R

@StabilityInferred(parameters = 0)
class ZmVirtualBackgroundFragment : ZmAbsVideoEffectsFragment() {
    companion object {
        private const val TAG = "ZmVirtualBackgroundFragment"

        /**
         * Shared by the permission request and the picker launch, so both onActivityResult and
         * onRequestPermissionsResult match on this one value.
         */
        private const val REQUEST_CODE_CHOOSE_PICTURE = 1000
    }

    /**
     * Assigned in onCreate, which runs before onViewCreated and every click or result handler that
     * reads it.
     */
    private lateinit var viewModel: ZmVirtualBackgroundViewModel

    // Set when the storage permission is granted while not resumed; the picker then opens in onResume.
    private var pendingPhotoPick = false

    override fun getLogTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the provider to this fragment keeps one view model per fragment across
        // configuration changes; the factory from the DI container supplies its use case and
        // emitter.
        viewModel =
            ViewModelProvider(
                this,
                ZmVideoEffectsServiceImpl.getInstance().videoEffectsDiContainer
                    .getViewModelFactory()
            )[ZmVirtualBackgroundViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs viewLifecycleOwner, which exists only once the view has been created.
        registerEvents()

        val adapter = VirtualBackgroundAdapter(
            ZmVideoEffectsServiceImpl.getInstance().videoEffectsDiContainer
                .getVirtualBackgroundItems()
        )
        adapter.setListener(object : VirtualBackgroundAdapter.Listener {
            override fun onItemClick(item: VirtualBackgroundItem) {
                // The add entry opens the picker instead of being selected as a background.
                if (item.isAddItem()) {
                    openImagePicker()
                } else {
                    handleItemClick(item)
                }
            }

            override fun onItemRemove(item: VirtualBackgroundItem) {
                handleRemoveItem(item)
            }
        })
        binding.recyclerView.adapter = adapter
    }

    private fun handleRemoveItem(item: VirtualBackgroundItem) {
        ZMLog.d(TAG, "onClickRemoveItem() called, item=$item")
        // The effects are refreshed only when the use case reports that the item was actually
        // removed.
        if (viewModel.vbUseCase.removeItem(item)) {
            refreshVideoEffects()
        }
    }

    private fun handleItemClick(item: VirtualBackgroundItem) {
        ZMLog.d(TAG, "onClickVBItem() called, item=$item")
        // Taps are ignored while the use case is still processing an earlier change.
        if (viewModel.vbUseCase.isProcessing()) return
        // A blocked item is never selected; the toast explaining why appears only when the item
        // has avatars, and otherwise the tap does nothing visible.
        if (viewModel.vbUseCase.isBlockedItem(item)) {
            if (item.hasAvatars()) {
                ToastHelper.show(
                    context?.getString(R.string.zm_video_effects_toast_blur_unavailable_with_avatars_210764),
                    Toast.LENGTH_LONG
                )
            }
            return
        }

        if (viewModel.vbUseCase.selectItem(item)) {
            refreshVideoEffects()
        }
    }

    private fun openImagePicker() {
        ZMLog.d(TAG, "onClickBtnAdd() called")
        // The picker opens only when this check passes; a later grant for the same request code
        // reaches onRequestPermissionsResult.
        if (PermissionHelper.checkPermission(
                this, REQUEST_CODE_CHOOSE_PICTURE
            )
        ) {
            // ActivityNotFoundException is a subclass of Exception, so it must be caught first to
            // get its own log message; both failures are only logged, with nothing shown to the
            // user.
            try {
                PhotoPicker.pickPhoto(
                    this, R.string.zm_select_a_image, REQUEST_CODE_CHOOSE_PICTURE
                )
            } catch (e: ActivityNotFoundException) {
                ZMLog.e(
                    TAG,
                    e,
                    "onClickAddBtn, choosePhoto failed, no system photo picker"
                )
            } catch (e: Exception) {
                ZMLog.e(
                    TAG,
                    e,
                    "onClickAddBtn, choosePhoto failed"
                )
            }
        }
    }

    private fun registerEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view leaves RESUMED and starts again with a new collector
            // on the next resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.events.collect(RefreshCollector(this@ZmVirtualBackgroundFragment))
            }
        }
    }

    /**
     * The emitted value is ignored; each emission, whatever it holds, causes one
     * refreshVideoEffects call.
     */
    private class RefreshCollector(
        private val fragment: ZmVirtualBackgroundFragment
    ) : FlowCollector<Any> {
        override suspend fun emit(value: Any) {
            fragment.refreshVideoEffects()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result for another request code does not change the backgrounds.
        if (requestCode != REQUEST_CODE_CHOOSE_PICTURE || resultCode != Activity.RESULT_OK) {
            ZMLog.i(
                TAG,
                "onActivityResult, requestCode != REQUEST_CODE_CHOOSE_PICTURE || resultCode != Activity.RESULT_OK"
            )
            return
        }

        val list = mutableListOf<String>()
        // With a multi-select result, clipData holds every URI; for example, three picked images
        // give itemCount 3 and three strings. Because the let returns Unit when clipData exists,
        // data.data is read only when clipData is null.
        data?.clipData?.let {
            repeat(it.itemCount) { index ->
                it.getItemAt(index)?.uri?.toString()?.let { uri ->
                    list.add(uri)
                }
            }
        } ?: run {
            data?.data?.toString()?.let { uri ->
                list.add(uri)
            }
        }
        // An empty result skips the use case.
        if (list.isNotEmpty()) {
            if (viewModel.vbUseCase.addImages(list)) {
                refreshVideoEffects()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("deprecation")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On Android 13 and above, READ_MEDIA_IMAGES is checked instead of storage. A denial is
        // not asked again, and the return skips the storage loop below.
        if (requestCode == REQUEST_CODE_CHOOSE_PICTURE && ZmOsUtils.isAtLeastT()) {
            // Here the picker is launched directly, without going through openImagePicker and its
            // permission check.
            if (PermissionHelper.hasImagePermission(this)) {
                PhotoPicker.pickPhoto(
                    this, R.string.zm_select_a_image, REQUEST_CODE_CHOOSE_PICTURE
                )
            }
            return
        }
        for (i in permissions.indices) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permissions[i]) {
                // A denial is not asked again. getOrNull guards grantResults being shorter than
                // permissions, as with an interrupted request.
                if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED &&
                    requestCode == REQUEST_CODE_CHOOSE_PICTURE
                ) {
                    // Launching an activity is deferred while the fragment is not resumed;
                    // onResume picks it up.
                    if (isResumed) {
                        openImagePicker()
                    } else {
                        pendingPhotoPick = true
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // openImagePicker checks the permission again before launching, and the flag is cleared so
        // the picker opens only once.
        if (pendingPhotoPick) {
            openImagePicker()
            pendingPhotoPick = false
        }
    }
}
