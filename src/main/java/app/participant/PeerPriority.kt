/*
 * Holds a peer id with its priority as an unchanging value that is compared, hashed and printed by
 * both fields.
 */
package app.participant

class PeerPriority {
    private val peerId: String
    private val priority: Int

    constructor(peerId: String, priority: Int) {
        this.peerId = peerId
        this.priority = priority
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is PeerPriority) {
            return false
        }
        if (peerId != other.peerId) {
            return false
        }
        return priority == other.priority
    }

    override fun hashCode(): Int {
        // Both fields feed the hash, so equal instances share a hash; for example, priority 2 adds
        // 2 to the id's hash times 31.
        return peerId.hashCode() * 31 + priority
    }

    override fun toString(): String {
        return "PeerPriorityObject(peerId=$peerId, priority=$priority)"
    }
}
