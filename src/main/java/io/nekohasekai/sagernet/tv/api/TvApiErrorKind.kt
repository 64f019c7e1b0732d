/*
 * Classifies the failures carried by TvApiResult.Error, from transport to account-state problems.
 */
package io.nekohasekai.sagernet.tv.api

enum class TvApiErrorKind {
    Network,
    Unauthorized,
    SubscriptionExpired,
    DeviceLimitExceeded,
    Banned,
    Server,
    Unknown
}
