package com.spayee.reader.models

/** The public store's home feed (a Gson model of the reader REST API; no caller reads its fields). */
class HomeFeedResponse
