/*
 * Sends join-request callbacks through the deep link manager of the application's messenger and
 * checks what reaches the four flows of its DeepLinkRequestJoiningRepository. Each flow is
 * collected in its own coroutine on the immediate main dispatcher, so every collector is attached
 * before the first callback. After release, further callbacks must reach none of the flows.
 */
package com.belrozo.videobox.deeplink

import android.os.Looper
import com.belrozo.videobox.ptapp.IMProtos
import com.spayee.applicationlevel.ApplicationLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkRequestJoiningRepositoryImplTest {

    /**
     * Builds a request in group-1 with a fixed owner, with the client and server times both set to
     * tm.
     */
    private fun request(msgId: String, tm: Long) = IMProtos.GroupCallBackInfo.newBuilder()
        .setGroupID("group-1").setMsgID(msgId)
        .setActionOwner(IMProtos.BuddyUserInfo.newBuilder().setJid("ann@chat").setDisplayName("Ann").build())
        .setTm(tm).setTmServerside(tm).setPrevMsgtime(0L).build()

    @Test
    fun joinRequestCallbacksOfTheAppsMessengerReachTheirFlows() {
        val messenger = ApplicationLevel.getInstance().messengerInstance
        val manager = messenger.zoomMessenger!!.deepLinkManager!!
        val repository = messenger.deepLinkRequestJoiningRepository
        val seen = mutableListOf<String>()
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        scope.launch { repository.getJoinRequestFlow().collect { seen += "request ${it.msgID} ${it.tm}" } }
        scope.launch { repository.getJoinUpdateFlow().collect { seen += "update ${it.msgID} ${it.tm} ${it.actionOwner?.displayName}" } }
        scope.launch { repository.getJoinRemoveFlow().collect { seen += "remove ${it.msgID}" } }
        scope.launch { repository.getJoinEventFlow().collect { seen += "event ${it.msgID}" } }
        try {
            manager.receiveJoinRequest(request("m1", 100L))
            manager.receiveJoinRequest(request("m2", 200L))
            // Answering m1 is seen on the update flow, and withdrawing m2 on the remove flow.
            manager.answerJoinRequest("m1", accept = true)
            manager.withdrawJoinRequest("m2")
            manager.receiveJoinEvent(request("m3", 300L))
            shadowOf(Looper.getMainLooper()).idle()
            // An answered request keeps the time at which it was asked.
            assertEquals(
                listOf("request m1 100", "request m2 200", "update m1 100 Ann", "remove m2", "event m3"),
                seen
            )

            repository.release()
            manager.receiveJoinRequest(request("m4", 400L))
            shadowOf(Looper.getMainLooper()).idle()
            // The count stays at five, so the request for m4, sent after release, reached no
            // collector.
            assertEquals(5, seen.size)
        } finally {
            repository.release()
            // Cancelling the scope stops the collectors even when an assertion fails.
            scope.cancel()
        }
    }
}
