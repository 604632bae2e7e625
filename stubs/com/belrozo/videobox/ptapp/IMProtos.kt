// Stand-in for the messenger's native message types (generated from the messenger's protos, which
// cannot be had): plain values with the fields and builders that the project's code uses.
package com.belrozo.videobox.ptapp

object IMProtos {

    data class BuddyUserInfo(val jid: String, val displayName: String) {
        class Builder {
            private var jid = ""
            private var displayName = ""
            fun setJid(value: String) = apply { jid = value }
            fun setDisplayName(value: String) = apply { displayName = value }
            fun build() = BuddyUserInfo(jid, displayName)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    data class GroupCallBackInfo(
        val groupID: String,
        val msgID: String,
        val actionOwner: BuddyUserInfo?,
        val tm: Long,
        val tmServerside: Long,
        val prevMsgtime: Long
    ) {
        class Builder {
            private var groupID = ""
            private var msgID = ""
            /**
             * An actionOwner that is never set stays null here, so the built message's actionOwner
             * is null. This differs from protobuf-generated messages, where the getter for an
             * unset message field returns that type's default instance.
             */
            private var actionOwner: BuddyUserInfo? = null
            private var tm = 0L
            private var tmServerside = 0L
            private var prevMsgtime = 0L
            fun setGroupID(value: String) = apply { groupID = value }
            fun setMsgID(value: String) = apply { msgID = value }
            fun setActionOwner(value: BuddyUserInfo) = apply { actionOwner = value }
            fun setTm(value: Long) = apply { tm = value }
            fun setTmServerside(value: Long) = apply { tmServerside = value }
            fun setPrevMsgtime(value: Long) = apply { prevMsgtime = value }
            fun build() = GroupCallBackInfo(groupID, msgID, actionOwner, tm, tmServerside, prevMsgtime)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }
}
