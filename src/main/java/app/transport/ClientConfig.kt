/*
 * These are connection options for SocketClient. enableCompression set to false turns off message
 * compression.
 */
package app.transport

data class ClientConfig(val autoReconnect: Boolean, val enableCompression: Boolean, val test: Boolean)
