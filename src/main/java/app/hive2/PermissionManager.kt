/*
 * Requests camera and microphone permissions, plus Bluetooth when the platform asks for it, and
 * reports one outcome to the caller. initMedia suspends until requestPermissionsInternal reports a
 * grant or a denial. The combined platform request is tried first. If it is not sent, separate
 * microphone and camera requests run, and every answer passes through checkPermissionResults,
 * which waits until each requested answer is known. The answered flag and the permissions list are
 * instance state, reset on every request.
 */
package app.hive2

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionManager(controller: MeetingComponents):BaseController(controller), MeetingMediaController {
    private var answered = false
    private val permissions = ArrayList<Permission>()

    companion object {
        // Returns without any callback while a requested answer is still null. For example, with
        // audio and video requested, audio true and video false give onDenied. With only video
        // requested, the result is onGranted whatever the camera answer. With nothing requested,
        // the check falls through to onDenied.
        private fun checkPermissionResults(
            audioRequested: Boolean,
            videoRequested: Boolean,
            audioGranted: Boolean?,
            videoGranted: Boolean?,
            onGranted: () -> Unit,
            onDenied: () -> Unit
        ) {
            if (audioRequested) {
                if (audioGranted == null) return

                if (videoRequested) {
                    if (videoGranted == null) return

                    if (audioGranted && videoGranted) {
                        onGranted()
                        return
                    }
                } else {
                    if (audioGranted == true) {
                        onGranted()
                        return
                    }
                }
            } else {
                if (videoRequested) {
                    if (videoGranted == null) return

                    // a camera-only request continues whether or not the camera was granted
                    onGranted()
                    return
                }
            }

            onDenied()
        }
    }

    private fun requestPermissionsInternal(
        audio: Boolean,
        video: Boolean,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        // Cleared so that the combined request's callbacks run at most one of onGranted or
        // onDenied for this request.
        answered = false
        val requestedPermissions = mutableListOf<PermissionType>()
        if (video) {
            requestedPermissions.add(PermissionType.CAMERA)
        }
        if (audio) {
            requestedPermissions.add(PermissionType.MICROPHONE)
        }


        if(controllerContainer.platformUtilsProvider.permissionUtils().shouldRequestBluetoothPermission()){
            requestedPermissions.add(PermissionType.BLUETOOTH)
        }

        // Rebuilt on each request, with every entry starting as not granted.
        permissions.clear()
        requestedPermissions.forEach {
            permissions.add(Permission(it, false))
        }

        val combinedRequestSent = controllerContainer.platformUtilsProvider.permissionUtils().requestPermissions(permissions, {
            if (!answered) {
                onGranted()
                answered = true
            }
        }, {
            if (!answered) {
                onDenied()
                answered = true
            }


        })
        // Once the combined request was sent, its callbacks alone settle the outcome.
        if (combinedRequestSent) {
            return
        }

        // Null means not yet answered; the lambdas below capture and update these values.
        var audioGranted: Boolean? = null
        var videoGranted: Boolean? = null

        // With neither audio nor video requested, this reports onDenied at once.
        if (!audio && !video) {
            checkPermissionResults(audio, video, audioGranted, videoGranted, onGranted, onDenied)
            return
        }

        if (audio) {
            controllerContainer.platformUtilsProvider.permissionUtils().requestMicrophonePermission({
                audioGranted = true
                checkPermissionResults(audio, video, audioGranted, videoGranted, onGranted, onDenied)
            }, {
                audioGranted = false
                checkPermissionResults(audio, video, audioGranted, videoGranted, onGranted, onDenied)
            })
        }
        if (video) {
            controllerContainer.platformUtilsProvider.permissionUtils().requestCameraPermission({
                videoGranted = true
                checkPermissionResults(audio, video, audioGranted, videoGranted, onGranted, onDenied)
            }, {
                videoGranted = false
                checkPermissionResults(audio, video, audioGranted, videoGranted, onGranted, onDenied)
            });
        }
    }

    override fun init() {
        super.init()
    }

    override suspend fun initMedia(
        audio: Boolean,
        video: Boolean,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        // Each wrapped callback resumes the coroutine after calling the caller's callback, so
        // initMedia returns after that outcome.
        return suspendCoroutine {
            requestPermissionsInternal(
                audio,
                video,
                onGranted = {
                    onGranted()
                    it.resume(Unit)
                },
                onDenied = {
                    onDenied()
                    it.resume(Unit)
                }
            )
        }
    }

    override fun hasPermission(permissionType: PermissionType): Boolean {
        return controllerContainer.platformUtilsProvider.permissionUtils().hasPermission(Permission(permissionType, false))
    }
}
