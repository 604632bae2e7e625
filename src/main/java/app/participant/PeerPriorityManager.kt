/*
 * Orders peer ids by priority in a list, and a map of their records decides which peers are
 * present; setPriority inserts or moves a peer, and removePeer drops it from both.
 */
package app.participant

import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.max

class PeerPriorityManager {
    private val peerOrder: MutableList<String> = ArrayList()
    private val peerMap: MutableMap<String, PeerPriority> = LinkedHashMap()
    fun getOrder(): List<String> {
        return peerOrder
    }

    /**
     * returns - -1 if no change, otherwise >= 0
     */
    fun setPriority(peerId: String, priority: Int): Int {
        if (!peerMap.containsKey(peerId)) {
            peerMap[peerId] = PeerPriority(peerId, priority)
            // Priority 1 or less gives index 0. Priority 5 aims at index 4, but with only 2 peers
            // it is capped to 2, which appends it.
            var position = max(priority - 1, 0)
            position = if (position > peerOrder.size) peerOrder.size else position
            peerOrder.add(position, peerId)
            return getPosition(peerId)
        } else {
            val currentPosition: Int = getPosition(peerId)
            // Removing the peer first sends the recursive call down the insert branch, so -1 means
            // the peer landed back at its old index.
            removePeer(peerId)
            val newPosition: Int = setPriority(peerId, priority)
            return if (currentPosition != newPosition) {
                newPosition
            } else {
                -1
            }
        }
    }

    fun removePeer(peerId: String) {
        if (peerMap.containsKey(peerId)) {
            val index = getPosition(peerId)
            peerMap.remove(peerId)
            peerOrder.removeAt(index)
        }
    }

    fun getPosition(peerId: String): Int {
        if (peerMap.containsKey(peerId))
            return peerOrder.indexOf(peerId)
        return -1
    }
}
