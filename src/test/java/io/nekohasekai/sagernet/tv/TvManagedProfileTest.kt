/*
 * Checks TvManagedProfile.saveConfig, which turns a device config's VLESS link into a stored
 * profile named after the server's country and city. The first save creates the profile and later
 * saves rewrite the same one. A link that is not VLESS fails without touching it. Separately,
 * parseV2Ray must read every part of a link.
 */
package io.nekohasekai.sagernet.tv

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.v2ray.VlessBean
import io.nekohasekai.sagernet.fmt.v2ray.parseV2Ray
import io.nekohasekai.sagernet.tv.api.DeviceConfig
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import io.nekohasekai.sagernet.tv.api.TvServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvManagedProfileTest {
    private val authStore = TvAuthStore(RuntimeEnvironment.getApplication())
    private val managedProfile = TvManagedProfile(authStore)

    /**
     * Only host, country and city vary between configs.
     */
    private fun config(host: String, country: String, city: String?) =
        DeviceConfig("p", TvServer("s", country, city), "vless://0a1b@$host:443?security=tls#x")

    @Test
    fun savingConfigsUpdatesOneSelectedProfileInPlace() = runBlocking {
        val first = managedProfile.saveConfig(config("de.vpn.test", "DE", "Berlin")).getOrThrow()
        // The name is VPN TV, a dash, then country and city joined by a slash.
        assertEquals("VPN TV - DE / Berlin", ProfileManager.getProfile(first.id)!!.bean.name)

        val second = managedProfile.saveConfig(config("nl.vpn.test", "NL", null)).getOrThrow()
        assertEquals(first.id, second.id)
        val stored = ProfileManager.getProfile(first.id)!!
        assertEquals("VPN TV - NL", stored.bean.name)
        assertEquals("nl.vpn.test", stored.bean.serverAddress)
        // The one id is selected, made current and kept as the managed profile id.
        assertEquals(listOf(first.id, first.id, first.id), listOf(DataStore.selectedProxy, DataStore.currentProfile, authStore.getManagedProfileId()))
        // The second save inserted no second row.
        assertEquals(null, ProfileManager.getProfile(first.id + 1))

        managedProfile.saveConfig(config("fi.vpn.test", "", null)).getOrThrow()
        // With an empty country and no city, the name is only VPN TV.
        assertEquals("VPN TV", ProfileManager.getProfile(first.id)!!.bean.name)
    }

    @Test
    fun aLinkThatIsNotVlessFailsAndKeepsTheStoredProfile() = runBlocking {
        val saved = managedProfile.saveConfig(config("de.vpn.test", "DE", "Berlin")).getOrThrow()
        val result = managedProfile.saveConfig(DeviceConfig("p", TvServer("s", "NL"), "vmess://0a1b@nl.vpn.test:443"))
        assertTrue(result.isFailure)
        assertEquals(saved.bean, ProfileManager.getProfile(saved.id)!!.bean)
        // A link without the user id part is rejected too.
        assertTrue(runCatching { parseV2Ray("vless://nl.vpn.test:443") }.isFailure)
    }

    @Test
    fun parserReadsTheLinksFields() {
        // Percent escapes in the query and the fragment are decoded, so %2F becomes a slash and
        // %20 a space.
        val bean = parseV2Ray("vless://0a1b-2c@srv.vpn.test:8443?encryption=none&security=reality&type=grpc&sni=a.test&spx=%2Fp#DE%20%2F%20Berlin")
        val params = mapOf("encryption" to "none", "security" to "reality", "type" to "grpc", "sni" to "a.test", "spx" to "/p")
        assertEquals(VlessBean("0a1b-2c", "srv.vpn.test", 8443, params, "DE / Berlin"), bean)
    }
}
