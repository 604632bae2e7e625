package com.spayee.reader.models

/** The reply to a course time update (a Gson model of the reader REST API; no caller reads its fields). */
class UpdateTimeResponse
