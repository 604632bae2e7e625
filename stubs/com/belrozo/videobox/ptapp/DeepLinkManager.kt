// Stand-in for the messenger's native deep-link manager: keeps the pending join requests of
// groups and, once setNotifyRequestHandler() was called, reports each change to the project's
// listeners through DeepLinkV2ManagerUI (15 request, 16 answered, 17 withdrawn, 18 other event).
package com.belrozo.videobox.ptapp

import java.util.concurrent.ConcurrentHashMap

class DeepLinkManager {
    private val pending = ConcurrentHashMap<String, IMProtos.GroupCallBackInfo>()

    @Volatile
    private var notifying = false

    fun setNotifyRequestHandler() {
        notifying = true
    }

    fun getPendingJoinRequests(): List<IMProtos.GroupCallBackInfo> = pending.values.sortedBy { it.tm }

    fun receiveJoinRequest(info: IMProtos.GroupCallBackInfo) {
        pending[info.msgID] = info
        notify { notifyJoinRequest(info, 15) }
    }

    fun answerJoinRequest(msgId: String, accept: Boolean) {
        val info = pending.remove(msgId) ?: return
        notify { updateJoinRequest(info, accept, 16, System.currentTimeMillis()) }
    }

    fun withdrawJoinRequest(msgId: String) {
        val info = pending.remove(msgId) ?: return
        notify { notifyJoinRequest(info, 17) }
    }

    fun receiveJoinEvent(info: IMProtos.GroupCallBackInfo) {
        notify { notifyJoinRequest(info, 18) }
    }

    private fun notify(block: DeepLinkV2ManagerUI.() -> Unit) {
        if (notifying) DeepLinkV2ManagerUI.getInstance().block()
    }
}
