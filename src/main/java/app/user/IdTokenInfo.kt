package app.user

import kotlinx.datetime.LocalDateTime

/** What the signed-in user's ID token says: issuer, audience, issue and expiry time, subject. */
data class IdTokenInfo(
    val issuer: String?,
    val audience: String?,
    val issuedAt: LocalDateTime?,
    val expiresAt: LocalDateTime?,
    val subject: String?,
)
