package app.auth

/** The reply to a password reset (a Gson model of the reader REST API; no caller reads its fields). */
class ResetPasswordResponse
