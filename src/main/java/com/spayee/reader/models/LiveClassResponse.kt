package com.spayee.reader.models

/** A course's live class (a Gson model of the reader REST API; no caller reads its fields). */
class LiveClassResponse
