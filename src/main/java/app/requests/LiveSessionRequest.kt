package app.requests

/** The filter sent when listing live sessions (a Gson model of the reader REST API; no caller reads its fields). */
class LiveSessionRequest
