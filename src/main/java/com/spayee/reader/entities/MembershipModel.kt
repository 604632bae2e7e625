package com.spayee.reader.entities

/** The public membership offer (a Gson model of the reader REST API; no caller reads its fields). */
class MembershipModel
