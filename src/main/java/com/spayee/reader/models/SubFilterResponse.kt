package com.spayee.reader.models

/** An organisation's sub-filters (a Gson model of the reader REST API; no caller reads its fields). */
class SubFilterResponse
