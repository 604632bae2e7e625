package app.participant

/** The meeting info of the UI kit's first form, which MeetingUiKit keeps beside [MeetingInfo]; none is made. */
class LegacyMeetingInfo
