package io.nekohasekai.sagernet.tv

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import tvbackend.TvBackendStandIn

class TvServerSelectionActivityTest : StandInTest() {

    /**
     * settle() runs the main looper until one of the two conditions holds, and fails once its
     * default timeout passes.
     */
    private fun open() = launch<TvServerSelectionActivity>().also { screen ->
        host.settle { screen.servers().isNotEmpty() || screen.status().isNotEmpty() }
    }

    /**
     * Every child of serverList is cast to Button, so any other kind of child view would throw
     * here.
     */
    private fun TvServerSelectionActivity.servers(): List<Button> {
        val list = findViewById<LinearLayout>(R.id.serverList)!!
        return (0 until list.childCount).map { list.getChildAt(it) as Button }
    }

    /**
     * Gives "" when the status view is hidden, so an empty result means no status is shown.
     */
    private fun TvServerSelectionActivity.status() =
        findViewById<View>(R.id.statusText)!!.takeIf { it.isShown }?.let { text(R.id.statusText) }.orEmpty()

    @Test
    fun listsServersAndPickingOneChangesServerSavesProfileAndCloses() {
        val token = signIn()
        val screen = open()
        val servers = screen.servers()
        val ms = { ping: Int -> string(R.string.tv_ping_short_template, ping) }
        val recommended = string(R.string.tv_server_recommended)
        assertEquals(listOf("DE / Berlin  ${ms(64)}", "NL / Amsterdam  $recommended", "FI  ${ms(82)}"), servers.map { it.text.toString() })
        assertTrue(servers[0].isFocused)

        servers[0].performClick()
        host.settle { screen.isFinishing }
        assertEquals("de", backend.serverOf(token))
        assertEquals("de.vpn.test", ProfileManager.getProfile(DataStore.selectedProxy)!!.bean.serverAddress)
        assertEquals(string(R.string.tv_server_changed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyListShowsNoServers() {
        TvBackendStandIn(servers = emptyList()).use { empty ->
            System.setProperty("tv.api.baseUrl", empty.baseUrl)
            signIn(paid = false)
            assertEquals(string(R.string.tv_no_servers), open().status())
        }
    }

    @Test
    fun aFailedPickEnablesTheButtonAgainWithTheFailureText() {
        signIn()
        val screen = open()
        val button = screen.servers()[1]
        // With the backend closed, the change-server request can't reach it and fails.
        backend.close()
        button.performClick()
        host.settle { screen.status() == string(R.string.tv_server_change_failed) }
        assertTrue(button.isEnabled)
        assertFalse(screen.isFinishing)
    }
}
