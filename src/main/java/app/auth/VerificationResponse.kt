package app.auth

/** The reply to an OTP or e-mail verification request (a Gson model of the reader REST API; no caller reads its fields). */
class VerificationResponse
