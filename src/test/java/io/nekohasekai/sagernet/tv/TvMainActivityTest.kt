/*
 * Drives TvMainActivity against the backend. It covers what the screen shows for paid, unpaid,
 * banned and over-limit devices and for a failing backend. It covers how the power button runs VPN
 * consent and the service, and how connect and disconnect are reported to the backend. It covers
 * how errors from consent, the service and a lost binder reach the status text. It covers how the
 * best-server button switches server, rewrites the saved profile and reloads a running service.
 * Every wait goes through host.settle with a condition, since the screen's work ends
 * asynchronously.
 */
package io.nekohasekai.sagernet.tv

import android.widget.Button
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.start.AndroidHost
import io.nekohasekai.sagernet.tv.api.RealTvApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TvMainActivityTest : StandInTest() {

    /**
     * Waits until the subscription text leaves the loading text, that is, until the device call
     * has answered either way.
     */
    private fun open(): TvMainActivity = launch<TvMainActivity>().also { main ->
        host.settle { main.text(R.id.subscriptionText) != string(R.string.tv_loading) }
    }

    private val TvMainActivity.power get() = findViewById<Button>(R.id.powerButton)!!

    private fun TvMainActivity.status() = text(R.id.connectionStatusText)

    /** Presses power and answers the VPN consent request that the press leads to. */
    private fun TvMainActivity.pressPowerOn(grant: Boolean) {
        power.performClick()
        // Waits for the for-result start that the press leads to before answering it.
        host.settle { shadowOf(this).peekNextStartedActivityForResult() != null }
        host.answerVpnConsent(this, grant)
    }

    @Test
    fun showsSubscriptionAndCurrentServer() {
        val token = signIn()
        runBlocking { RealTvApiClient().changeServer(token, "de") }
        val main = open()
        assertEquals(string(R.string.tv_subscription_active_template, PAID_UNTIL_TEXT), main.text(R.id.subscriptionText))
        assertEquals(string(R.string.tv_current_server_template, "DE"), main.text(R.id.serverText))
        assertTrue(main.power.isEnabled)

        // Signing in again stores an unpaid device's token, which a new screen then reads.
        signIn(paid = false)
        val unpaid = open()
        val unknown = string(R.string.tv_unknown_date)
        assertEquals(string(R.string.tv_subscription_active_template, unknown), unpaid.text(R.id.subscriptionText))
        assertEquals(string(R.string.tv_current_server_template, string(R.string.tv_server_auto)), unpaid.text(R.id.serverText))
    }

    @Test
    fun locksPowerForBannedDeviceAndOneOverItsLimit() {
        backend.markBanned(signIn())
        assertFalse(open().power.isEnabled)
        backend.markOverDeviceLimit(signIn())
        assertFalse(open().power.isEnabled)
    }

    @Test
    fun showsBackendErrorWhenDeviceCallFails() {
        // With no sign-in, the screen shows the backend error instead of a subscription.
        assertEquals(string(R.string.tv_backend_error), open().text(R.id.subscriptionText))
    }

    @Test
    fun powerTurnsVpnOnAndOffAndReportsBoth() {
        val token = signIn()
        val main = open()
        main.pressPowerOn(grant = true)
        host.settle { main.status() == string(R.string.tv_status_connected) }
        assertEquals(string(R.string.tv_turn_off), main.power.text)

        main.power.performClick()
        // Also waits for both events, since the disconnect report may land after the status
        // changes.
        host.settle { main.status() == string(R.string.tv_status_off) && backend.events(token).size == 2 }
        assertEquals(listOf("connect", "disconnect"), backend.events(token))
        assertEquals(string(R.string.tv_turn_on), main.power.text)
    }

    @Test
    fun unpaidDeviceGetsSubscriptionExpiredAndPowerBack() {
        signIn(paid = false)
        val main = open()
        main.power.performClick()
        host.settle { ShadowToast.getTextOfLatestToast() == string(R.string.tv_subscription_expired) }
        assertTrue(main.power.isEnabled)
        assertEquals(string(R.string.tv_turn_on), main.power.text)
        // The expired subscription stops the press before any consent request is made.
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult())
    }

    @Test
    fun deniedConsentShowsErrorAndItsToast() {
        signIn()
        val main = open()
        main.pressPowerOn(grant = false)
        host.settle { main.status() == string(R.string.tv_status_error) }
        assertEquals(string(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun profileThatTheServiceCannotStartShowsError() {
        signIn()
        val main = open()
        main.pressPowerOn(grant = true)
        // Set after the press but before settling. TunnelService reads selectedProxy only when it
        // starts, and no profile has id 404, so the start fails and the service reports Stopped
        // with a message.
        DataStore.selectedProxy = 404
        host.settle { main.status() == string(R.string.tv_status_error) }
        assertEquals(string(R.string.tv_turn_on), main.power.text)
    }

    @Test
    fun binderDeathRebindsSoStateReachesTheScreenAgain() {
        val main = open()
        // The service's process dies: Android makes the service anew and the old binder's death
        // reaches the app's connection.
        host = AndroidHost()
        // Reads the private connection field by reflection to fire its binder death by hand.
        val connection = TvMainActivity::class.java.getDeclaredField("connection")
            .apply { isAccessible = true }.get(main) as SagerConnection
        connection.binderDied()
        // Lets the screen's posted death handling run, which must bind again for the next state to
        // arrive.
        host.settle { true }
        SagerNet.startService()
        // Nothing is signed in or saved here, so the start fails. Its error reaches the screen
        // only through the new binding.
        host.settle { main.status() == string(R.string.tv_status_error) }
    }

    @Test
    fun bestServerTakesLowestPingSavesProfileAndReloadsRunningService() {
        val token = signIn()
        val main = open()
        main.pressPowerOn(grant = true)
        host.settle { main.status() == string(R.string.tv_status_connected) }

        main.findViewById<Button>(R.id.serverButton)!!.performClick()
        host.settle { ShadowToast.getTextOfLatestToast() == string(R.string.tv_server_changed) }
        // The running service was started again, which is the reload.
        assertNotNull(shadowOf(host.app).peekNextStartedService())
        assertEquals("nl", backend.serverOf(token))
        // The best server here is nl, and its address lands in the selected profile.
        assertEquals("nl.vpn.test", ProfileManager.getProfile(DataStore.selectedProxy)!!.bean.serverAddress)
        assertEquals(string(R.string.tv_current_server_template, "NL / Amsterdam"), main.text(R.id.serverText))
        // Ends only once the reloaded service reports connected again.
        host.settle { main.status() == string(R.string.tv_status_connected) && shadowOf(host.app).peekNextStartedService() == null }
    }

    @Test
    fun bestServerFailureShowsToastAndReloadsState() {
        signIn(paid = false)
        val main = open()
        main.findViewById<Button>(R.id.serverButton)!!.performClick()
        // After a failed change, the screen loads its state again and shows the backend's current
        // server.
        host.settle { main.text(R.id.serverText) == string(R.string.tv_current_server_template, "NL") }
        assertEquals(string(R.string.tv_server_change_failed), ShadowToast.getTextOfLatestToast())
    }
}
