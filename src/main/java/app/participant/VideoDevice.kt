/*
 * Describes a video device by id and kind, with equality and hash over both; the kind is public
 * while the id stays private.
 */
package app.participant

class VideoDevice constructor(id: String, type: DeviceKind) {
    private val id: String
    val type: DeviceKind

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is VideoDevice) {
            return false
        }
        if (id != other.id) {
            return false
        }
        return type == other.type
    }

    override fun hashCode(): Int {
        return id.hashCode() * 31 + type.hashCode()
    }

    override fun toString(): String {
        return "DyteVideoDevice(id=" + id + ", type=" + type + ")"
    }

    /**
     * Assigns the constructor values to the fields declared above, which have no initializers of
     * their own.
     */
    init {
        this.id = id
        this.type = type
    }

    companion object
}
