package chat.core

/** Marks the chat core's parts that work over the network. */
interface NetworkResult
