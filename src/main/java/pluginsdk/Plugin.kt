package pluginsdk

/** A meeting plugin as the UI kit lists it: what it shows, and the switch that turns it on or off. */
interface Plugin {
    val id: String
    val name: String
    /** Address of the plugin's icon. */
    val picture: String
    val isActive: Boolean

    fun activate()

    fun deactivate()
}
