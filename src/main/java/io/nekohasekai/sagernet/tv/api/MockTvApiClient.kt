/*
 * Implements TvApiClient without a network: each method suspends for MOCK_DELAY_MS and then
 * returns a TvApiResult.Success built from fixed values or the shared mockServers list, so no call
 * ever returns a failure result. The first element of mockServers is reused as the current server,
 * the config server and the changeServer fallback. Nothing is stored between calls, so
 * changeServer does not affect later getDeviceMe or getDeviceConfig results, and no call order is
 * required.
 */
package io.nekohasekai.sagernet.tv.api

import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Имитация tv API для разработки без сервера.
 * Все запросы имеют искусственную задержку 150ms.
 */
class MockTvApiClient : TvApiClient {

    private companion object {
        const val MOCK_DELAY_MS = 150L
        const val MOCK_VLESS_URI = "vless://00000000-0000-4000-8000-000000000000@example.com:443?encryption=none&security=tls&type=tcp#VPN%20TV"
    }

    /**
     * Order matters: first() is taken as the default server in three methods, so moving "auto"
     * changes what those calls return.
     */
    private val mockServers = listOf(
        TvServer(id = "auto", country = "Авто", pingMs = 48, recommended = true),
        TvServer(id = "de", country = "Германия", city = "Франкфурт", pingMs = 64),
        TvServer(id = "nl", country = "Нидерланды", city = "Амстердам", pingMs = 71),
        TvServer(id = "fi", country = "Финляндия", city = "Хельсинки", pingMs = 82),
        TvServer(id = "tr", country = "Турция", city = "Стамбул", pingMs = 93),
    )

    /**
     * The code never changes between calls, while expiresAt is computed per call as now plus 600
     * seconds (ten minutes).
     */
    override suspend fun createTvLoginSession(): TvApiResult<TvLoginSession> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(
            TvLoginSession(
                code = "A7K9F2",
                qrUrl = "https://t.me/example_bot/app?startapp=tv_A7K9F2",
                expiresAt = Instant.now().plusSeconds(600),
            )
        )
    }

    /**
     * The code argument is ignored, so a caller polling this status stays in Pending and never
     * sees another status.
     */
    override suspend fun getTvLoginSessionStatus(code: String): TvApiResult<TvLoginSessionStatus> {
        delay(MOCK_DELAY_MS)
        // Mock: всегда pending
        return TvApiResult.Success(
            TvLoginSessionStatus(
                status = TvLoginSessionStatus.Status.Pending,
            )
        )
    }

    override suspend fun getDeviceMe(deviceToken: String): TvApiResult<DeviceMe> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(
            DeviceMe(
                subscriptionUntil = Instant.now().plusSeconds(86400), // +1 день
                trialActive = true,
                isBanned = false,
                deviceLimitExceeded = false,
                currentServer = mockServers.first(),
            )
        )
    }

    override suspend fun getDeviceConfig(deviceToken: String): TvApiResult<DeviceConfig> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(
            DeviceConfig(
                profileId = "mock-${java.util.UUID.randomUUID()}",
                server = mockServers.first(),
                vlessUri = MOCK_VLESS_URI,
            )
        )
    }

    override suspend fun getAvailableServers(deviceToken: String): TvApiResult<List<TvServer>> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(mockServers)
    }

    override suspend fun changeServer(deviceToken: String, serverId: String): TvApiResult<TvServer> {
        delay(MOCK_DELAY_MS)
        // An unknown id such as "us" falls back to mockServers.first() instead of producing an
        // error.
        val server = mockServers.find { it.id == serverId }
        return if (server != null) {
            TvApiResult.Success(server)
        } else {
            TvApiResult.Success(mockServers.first())
        }
    }

    /**
     * Nothing is recorded, so connect and disconnect events leave no trace for later calls.
     */
    override suspend fun sendConnectEvent(deviceToken: String): TvApiResult<Unit> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(Unit)
    }

    override suspend fun sendDisconnectEvent(deviceToken: String): TvApiResult<Unit> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(Unit)
    }

    override suspend fun createPaymentSession(deviceToken: String): TvApiResult<PaymentSession> {
        delay(MOCK_DELAY_MS)
        return TvApiResult.Success(
            PaymentSession(
                qrUrl = "https://t.me/example_bot/app?startapp=pay_tv",
                expiresAt = Instant.now().plusSeconds(600),
            )
        )
    }
}
