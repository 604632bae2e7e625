package common

data class RoomError(val code: RoomErrorCode, val message: String)

enum class RoomErrorCode {
    Get_Socket_Response_Is_Null,
    Get_Socket_Response_Timeout,
}
