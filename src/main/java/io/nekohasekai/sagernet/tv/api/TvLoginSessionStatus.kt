/*
 * Reports one login-session poll; deviceToken and subscriptionUntil default to null, and
 * trialActivated defaults to false.
 */
package io.nekohasekai.sagernet.tv.api

import java.time.Instant

data class TvLoginSessionStatus(
    val status: Status,
    val deviceToken: String? = null,
    val subscriptionUntil: Instant? = null,
    val trialActivated: Boolean = false
) {
    enum class Status {
        Pending,
        Authorized,
        Expired,
        Cancelled
    }
}
