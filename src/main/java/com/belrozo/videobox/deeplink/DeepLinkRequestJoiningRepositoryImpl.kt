/*
 * Turns deep-link join-request callbacks into four shared flows that callers can collect. init
 * sets the messenger's notify handler and registers a listener. Each callback's action code picks
 * the target flow, and the emit runs in a coroutine launched on a main-thread scope. Request times
 * saved when a request arrives are reused when an update is rebuilt from raw fields. release
 * unregisters the listener.
 */
package com.belrozo.videobox.deeplink

import com.belrozo.videobox.ptapp.DeepLinkV2ManagerUI
import com.belrozo.videobox.ptapp.IMProtos
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import us.zoom.proguard.DeepLinkRequestJoiningRepository
import us.zoom.proguard.MessengerInstance

class DeepLinkRequestJoiningRepositoryImpl(private val host: MessengerInstance) : DeepLinkRequestJoiningRepository {

    private var listener: DeepLinkV2ManagerUI.DeepLinkV2ManagerUIListener? = null

    /**
     * These flows have no replay and no buffer, so each emit suspends until every current
     * collector takes it, and a value emitted while nobody collects is lost.
     */
    private val joinRequestFlow = MutableSharedFlow<IMProtos.GroupCallBackInfo>()
    private val joinUpdateFlow = MutableSharedFlow<IMProtos.GroupCallBackInfo>()
    private val joinRemoveFlow = MutableSharedFlow<IMProtos.GroupCallBackInfo>()
    private val joinEventFlow = MutableSharedFlow<IMProtos.GroupCallBackInfo>()

    // Original request time per message id, reused when a request is updated
    private val msgTimes = ConcurrentHashMap<String, Long>()

    /**
     * With SupervisorJob, a failed emit coroutine does not cancel the scope, so later callbacks
     * can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun getJoinRequestFlow(): Flow<IMProtos.GroupCallBackInfo> {
        return joinRequestFlow
    }

    override fun getJoinUpdateFlow(): Flow<IMProtos.GroupCallBackInfo> {
        return joinUpdateFlow
    }

    override fun getJoinRemoveFlow(): Flow<IMProtos.GroupCallBackInfo> {
        return joinRemoveFlow
    }

    override fun getJoinEventFlow(): Flow<IMProtos.GroupCallBackInfo> {
        return joinEventFlow
    }

    override fun init() {
        host.zoomMessenger?.deepLinkManager?.setNotifyRequestHandler()
       // init assigns a new listener each time it runs, and release removes only the one held
       // here.
       listener = object : DeepLinkV2ManagerUI.DeepLinkV2ManagerUIListener {
            override fun Notify_JoinRequest(info: IMProtos.GroupCallBackInfo?, action: Int) {
                // A null info is dropped and no flow receives anything.
                if (null == info) {
                    return
                }
                when (action) {
                    15 -> {
                        // The time is stored before the emit so that a later Update_JoinRequest
                        // for the same message id can reuse it.
                        msgTimes[info.msgID] = info.tm
                        scope.launch {
                            joinRequestFlow.emit(info)
                        }
                    }

                    16 -> {
                        scope.launch {
                            joinUpdateFlow.emit(info)
                        }
                    }

                    17 -> {
                        scope.launch {
                            joinRemoveFlow.emit(info)
                        }
                    }

                    18 -> {
                        scope.launch {
                            joinEventFlow.emit(info)
                        }
                    }

                    else -> {}
                }
            }

            override fun Update_JoinRequest(
                requestId: String?,
                groupId: String?,
                msgId: String?,
                tm: Long,
                tmServerSide: Long,
                isAccepted: Boolean,
                isPending: Boolean,
                action: Int,
                jid: String?,
                displayName: String?,
                resultCode: Int
            ) {
                // If any of these four strings is null, the update is dropped.
                if (null == groupId || null == msgId || null == jid || null == displayName) {
                    return
                }
                // The rebuilt info uses the saved request time when one exists, otherwise the
                // callback's tm. For example, a request saved with tm 1000 and then updated with
                // tm 2000 still carries 1000.
                val groupCallBackInfo = IMProtos.GroupCallBackInfo.newBuilder()
                    .setGroupID(groupId)
                    .setMsgID(msgId)
                    .setActionOwner(
                        IMProtos.BuddyUserInfo.newBuilder()
                            .setJid(jid)
                            .setDisplayName(displayName)
                            .build()
                    ).setTm(msgTimes[msgId] ?: tm)
                    .setTmServerside(tmServerSide)
                    .setPrevMsgtime(0L)
                    .build()

                // Only actions 16 and 17 are routed from this callback. Any other action builds
                // the info but emits nothing.
                when (action) {
                    16 -> {
                        scope.launch {
                            joinUpdateFlow.emit(groupCallBackInfo)
                        }
                    }

                    17 -> {
                        scope.launch {
                            joinRemoveFlow.emit(groupCallBackInfo)
                        }
                    }

                    else -> {}
                }
            }
        }
        // The listener is registered only after the notify handler is set.
        DeepLinkV2ManagerUI.getInstance().addListener(listener)
    }

    override fun release() {
        listener?.let {
            DeepLinkV2ManagerUI.getInstance().removeListener(it)
        }
        // Clearing the reference makes a second release call do nothing.
        listener = null
    }
}
