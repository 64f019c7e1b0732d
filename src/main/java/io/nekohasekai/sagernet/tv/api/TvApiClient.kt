/*
 * Declares the suspending calls a TV device makes to its backend, each returning a TvApiResult
 * instead of throwing. A login session is created first and then polled by its code; the device
 * token that a status can carry is the argument every other call takes.
 */
package io.nekohasekai.sagernet.tv.api

interface TvApiClient {
    suspend fun createTvLoginSession(): TvApiResult<TvLoginSession>
    suspend fun getTvLoginSessionStatus(code: String): TvApiResult<TvLoginSessionStatus>

    suspend fun getDeviceMe(deviceToken: String): TvApiResult<DeviceMe>

    suspend fun getDeviceConfig(deviceToken: String): TvApiResult<DeviceConfig>

    suspend fun getAvailableServers(deviceToken: String): TvApiResult<List<TvServer>>

    suspend fun changeServer(
        deviceToken: String,
        serverId: String
    ): TvApiResult<TvServer>

    suspend fun createPaymentSession(
        deviceToken: String
    ): TvApiResult<PaymentSession>

    suspend fun sendConnectEvent(deviceToken: String): TvApiResult<Unit>

    suspend fun sendDisconnectEvent(deviceToken: String): TvApiResult<Unit>
}
