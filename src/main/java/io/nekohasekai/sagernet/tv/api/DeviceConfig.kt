package io.nekohasekai.sagernet.tv.api

/**
 * Полный конфиг для подключения устройства.
 */
data class DeviceConfig(
    val profileId: String,
    val server: TvServer,
    /** VLESS URI. */
    val vlessUri: String,
)
