package io.dyte.core.network.models

/** An ICE server of the meeting. */
class IceServerData(val url: String, val username: String? = null, val credential: String? = null)
