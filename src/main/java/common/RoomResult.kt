/*
 * A room operation's outcome: either a value on success or an error.
 */
package common

sealed class RoomResult<out T, out E> {
    data class Success<T>(val value: T) : RoomResult<T, Nothing>()

    data class Failure<E>(val error: E) : RoomResult<Nothing, E>()
}
