package app.participant

internal class PeerIdTracker {

    private val priorityManager = PeerPriorityManager()
    private val removedPeers = mutableSetOf<String>()

    fun getOrder(): List<String> {
        return priorityManager.getOrder().toList()
    }

    fun getOrderWithRemoved(): List<String> {
        // Removed peers come first, then the ranked order.
        return getRemovedPeers().toList().toMutableList().apply {
            addAll(getPeerOrder())
        }.toList()
    }

    /**
     * A negative score only marks the peer removed and returns 0 without touching the priority
     * manager.
     */
    fun updatePriority(peerId: String, score: Int): Int {
        if (score < 0) {
            removedPeers += peerId
            return 0
        }
        // A removed peer comes back on a positive score; the sentinel score restores it without ranking it
        if (removedPeers.contains(peerId) && (score > 0 || score == 246267631)) {
            removedPeers -= peerId
            if (score == 246267631) {
                return -1
            }
        }
        // A zero score reaches here even for a removed peer, which stays in removedPeers.
        return priorityManager.setPriority(peerId, score)
    }

    fun getPeerOrder(): List<String> {
        return getOrder()
    }

    /** The peer pinned for everyone, while one is. */
    var pinnedPeerId: String? = null

    /**
     * The few grid peers that stay on every page: the pinned one. Their count leaves the rest of
     * each page to the other peers.
     */
    fun priorityPeerIds(): List<String> = listOfNotNull(pinnedPeerId)

    fun getRemovedPeers(): List<String> {
        return removedPeers.toList()
    }

    fun getAllPeers(): List<String> {
        return getOrderWithRemoved()
    }
}
