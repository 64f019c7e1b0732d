/*
 * Holds a payment QR link and the instant it stops being valid.
 */
package io.nekohasekai.sagernet.tv.api

import java.time.Instant

data class PaymentSession(
    val qrUrl: String,
    val expiresAt: Instant
)
