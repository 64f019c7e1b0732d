package io.nekohasekai.sagernet.tv.api

import java.time.Instant

/**
 * Статус подписки, бана и текущий сервер.
 *
 * @property subscriptionUntil Дата окончания подписки.
 * @property trialActive Активен ли trial.
 * @property isBanned Забанено ли устройство или пользователь.
 * @property deviceLimitExceeded Превышен лимит устройств.
 * @property currentServer Текущий назначенный сервер.
 */
data class DeviceMe(
    val subscriptionUntil: Instant?,
    val trialActive: Boolean,
    val isBanned: Boolean,
    val deviceLimitExceeded: Boolean,
    val currentServer: TvServer?,
)
