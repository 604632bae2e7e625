package com.spayee.reader.models

/** The meeting to join for a live session (a Gson model of the reader REST API; no caller reads its fields). */
class ZoomMeetingResponse
