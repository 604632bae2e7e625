package com.spayee.reader.models

/** The courses a user has started (a Gson model of the reader REST API; no caller reads its fields). */
class ContinueWatchingResponse
