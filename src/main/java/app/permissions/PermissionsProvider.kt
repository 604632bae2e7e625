package app.permissions

/** What the local user may do with polls, as the meeting's preset allows. */
interface PermissionsProvider {
    fun canCreatePoll(): Boolean

    fun canViewPoll(): Boolean

    fun canVote(): Boolean
}
