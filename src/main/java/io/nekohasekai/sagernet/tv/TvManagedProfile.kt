/*
 * Turns a server-sent device config into the app's one managed proxy profile by parsing its VLESS
 * URI, updating or creating the stored profile, and selecting it. The work runs on the IO
 * dispatcher, and failures come back as a failed Result.
 */
package io.nekohasekai.sagernet.tv

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.v2ray.parseV2Ray
import io.nekohasekai.sagernet.tv.api.DeviceConfig
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TvManagedProfile(
    private val authStore: TvAuthStore,
) {

    suspend fun saveConfig(config: DeviceConfig): Result<ProxyEntity> = withContext(Dispatchers.IO) {
        runCatching {
            val bean = parseV2Ray(config.vlessUri)
            bean.name = buildProfileName(config)

            // When no profile matches the saved id, a new one is made in the import group and its
            // id is saved.
            val existing = ProfileManager.getProfile(authStore.getManagedProfileId())
            val profile = if (existing != null) {
                existing.putBean(bean)
                ProfileManager.updateProfile(existing)
                existing
            } else {
                ProfileManager.createProfile(DataStore.selectedGroupForImport(), bean)
            }

            DataStore.selectedProxy = profile.id
            DataStore.currentProfile = profile.id
            authStore.saveManagedProfileId(profile.id)
            profile
        }
    }

    private fun buildProfileName(config: DeviceConfig): String {
        // For example, country "DE" and city "Berlin" give "VPN TV - DE / Berlin"; when both are
        // null the name is "VPN TV".
        val location = listOfNotNull(config.server.country, config.server.city).joinToString(" / ")
        return if (location.isBlank()) "VPN TV" else "VPN TV - $location"
    }
}
