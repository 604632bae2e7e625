package dalleno

import kotlinx.serialization.Serializable

/** The room node's reply to addPlugin and removePlugin. */
@Serializable
data class PluginResponse(val success: Boolean)
