package com.spayee.reader.models

/** The library's filter circles (a Gson model of the reader REST API; no caller reads its fields). */
class LibraryFilterModel
