/*
 * Pairs a peer id with an integer priority as a value type.
 */
package app.hive2

data class PeerWithPriority(val peerId: String, val priority: Int)
