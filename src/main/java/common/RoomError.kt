/*
 * A room operation's failure: which operation or reply failed, with an optional message.
 */
package common

data class RoomError(val code: RoomErrorCode, val message: String = "")

enum class RoomErrorCode {
    Get_Socket_Response_Is_Null,
    Get_Socket_Response_Timeout,
    Mute_All_Audio,
    Mute_Audio,
    Mute_Video,
    Kick_All,
    Kick_Peer,
    Pin_Peer,
    Unpin_Peer,
}
