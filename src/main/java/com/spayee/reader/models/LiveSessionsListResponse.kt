package com.spayee.reader.models

/** A page of live sessions (a Gson model of the reader REST API; no caller reads its fields). */
class LiveSessionsListResponse
