package app.hive2

import io.dyte.core.network.models.IceServerData

/** The meeting's REST side that the hive controller asks for ICE servers. */
interface ApiClient {
    suspend fun getICEServers(): IceServers
}

class IceServers(val iceServers: List<IceServerData>)
