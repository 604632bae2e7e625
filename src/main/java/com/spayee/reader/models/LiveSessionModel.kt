package com.spayee.reader.models

/** One live session (a Gson model of the reader REST API; no caller reads its fields). */
class LiveSessionModel
