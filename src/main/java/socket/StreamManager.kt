package socket

/** The meeting's two sockets: the room node's and the socket service's. */
class StreamManager(val roomNode: SocketClient, val socketService: socketservice.SocketService)
