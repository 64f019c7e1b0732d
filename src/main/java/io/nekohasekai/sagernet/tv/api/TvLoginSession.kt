/*
 * Holds a login code with its QR link and expiry instant.
 */
package io.nekohasekai.sagernet.tv.api

import java.time.Instant

data class TvLoginSession(
    val code: String,
    val qrUrl: String,
    val expiresAt: Instant
)
