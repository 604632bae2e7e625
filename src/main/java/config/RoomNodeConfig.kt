/*
 * The peer id and URL the room node socket joins with.
 */
package config

data class RoomNodeConfig(val peerId: String, val roomNodeUrl: String)
