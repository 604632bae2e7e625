package app.auth

/** The reply to an e-mail OTP check (a Gson model of the reader REST API; no caller reads its fields). */
class VerifyEmailOtpResponse
