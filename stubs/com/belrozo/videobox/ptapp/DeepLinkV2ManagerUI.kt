// Stand-in for the messenger's native deep-link UI bridge: keeps the project's listeners and hands
// them the join-request callbacks that the deep-link manager stand-in raises.
package com.belrozo.videobox.ptapp

import java.util.concurrent.CopyOnWriteArrayList

class DeepLinkV2ManagerUI private constructor() {

    interface DeepLinkV2ManagerUIListener {
        fun Notify_JoinRequest(info: IMProtos.GroupCallBackInfo?, action: Int)

        fun Update_JoinRequest(
            requestId: String?, groupId: String?, msgId: String?, tm: Long, tmServerSide: Long,
            isAccepted: Boolean, isPending: Boolean, action: Int, jid: String?, displayName: String?,
            resultCode: Int
        )
    }

    private val listeners = CopyOnWriteArrayList<DeepLinkV2ManagerUIListener>()

    fun addListener(listener: DeepLinkV2ManagerUIListener?) {
        if (listener != null) listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: DeepLinkV2ManagerUIListener) {
        listeners.remove(listener)
    }

    internal fun notifyJoinRequest(info: IMProtos.GroupCallBackInfo, action: Int) {
        listeners.forEach { it.Notify_JoinRequest(info, action) }
    }

    internal fun updateJoinRequest(info: IMProtos.GroupCallBackInfo, accepted: Boolean, action: Int, tm: Long) {
        val owner = info.actionOwner
        listeners.forEach {
            it.Update_JoinRequest(
                info.msgID, info.groupID, info.msgID, tm, tm, accepted, false, action,
                owner?.jid, owner?.displayName, 0
            )
        }
    }

    companion object {
        private val instance = DeepLinkV2ManagerUI()

        @JvmStatic
        fun getInstance(): DeepLinkV2ManagerUI = instance
    }
}
