package com.spayee.reader.entities

/** The courses of a membership (a Gson model of the reader REST API; no caller reads its fields). */
class MembershipCourseResponse
