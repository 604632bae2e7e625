package com.spayee.reader.models

/** The caller's IP address information (a Gson model of the reader REST API; no caller reads its fields). */
class IPInfo
