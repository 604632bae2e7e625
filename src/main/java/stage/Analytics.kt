package stage

/** The meeting's analytics (MeetingComponents.getAnalytics); no part of the meeting reports to it yet. */
class Analytics
