package app.settings

/**
 * The local participant as the meeting was set up for it: who it is, its preset (with the grid's
 * page size) and its settings. data() and config are one value.
 */
class ParticipantInfo(
    val name: String,
    val userId: String,
    val pictureUrl: String?,
    val customParticipantId: String?,
    val config: ParticipantConfig,
    val presetInfo: PresetInfo,
) {
    fun data(): ParticipantConfig = config
}

/** The preset the participant joins with and the settings it gives. */
class ParticipantConfig(val presetName: String, val settings: ParticipantSettings, private val statsFlow: ParticipantStatsFlow) {
    fun settings(): ParticipantSettings = settings

    fun statsFlow(): ParticipantStatsFlow = statsFlow
}

/** The preset's layout: the grid. */
class PresetInfo(val grid: GridSettings)

/** How many tiles one page of the grid shows. */
class GridSettings(val pageSize: Int)

/** Where the participant's statistics go; nothing reads it yet. */
class ParticipantStatsFlow
