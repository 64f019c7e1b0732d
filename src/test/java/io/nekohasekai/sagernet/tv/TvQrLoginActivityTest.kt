/*
 * Checks the TV login screen: a new session's QR link, code and countdown. Once the link is
 * opened, the screen must switch to TvMainActivity with a stored token. It also checks the
 * cancelled, expired and backend error statuses reported by polling, and that refresh makes a new
 * session.
 */
package io.nekohasekai.sagernet.tv

import android.os.Looper
import android.widget.Button
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tvbackend.TvBackendStandIn

class TvQrLoginActivityTest : StandInTest() {

    private fun open() = launch<TvQrLoginActivity>().also { login ->
        host.settle { login.text(R.id.codeText).isNotEmpty() }
    }

    /**
     * The code is the last word of the code text.
     */
    private fun TvQrLoginActivity.code() = text(R.id.codeText).substringAfterLast(' ')

    /** Lets the 2.5 s poll interval pass and waits for the poll's answer to show in [view]. */
    private fun TvQrLoginActivity.pollUntil(view: Int, expected: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        host.settle { text(view) == expected }
    }

    @Test
    fun showsSessionAndSignsInOnceItsQrUrlIsOpened() {
        val login = open()
        val qrUrl = login.qr(R.id.qrImage)
        // The QR holds the backend's tv-login URL for the code shown under it.
        assertEquals("${backend.baseUrl}/tv-login/${login.code()}", qrUrl)
        assertEquals(string(R.string.tv_qr_code_template, login.code()), login.text(R.id.codeText))
        // A countdown read within ten seconds of the start, 09:50 to 10:00, matches.
        assertTrue(Regex(string(R.string.tv_qr_timer_template, "(09:5\\d|10:00)")).matches(login.text(R.id.timerText)))

        open(qrUrl)
        // One poll interval after the link was opened, the poll sees the approval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        host.settle { login.isFinishing }
        assertEquals(TvMainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(TvAuthStore(host.app).getDeviceToken()!!.isNotEmpty())
    }

    @Test
    fun showsCancelledExpiredAndBackendErrorStatuses() {
        val cancelled = open()
        backend.cancelLogin(cancelled.code())
        cancelled.pollUntil(R.id.errorText, string(R.string.tv_qr_cancelled))

        // A second backend whose sessions live 4 s; the property moves the app to it, and it
        // closes at the end of the block.
        TvBackendStandIn(sessionLifetime = Duration.ofSeconds(4)).use { shortLived ->
            System.setProperty("tv.api.baseUrl", shortLived.baseUrl)
            val expired = open()
            // Real time, not the looper's clock, passes the 4 s lifetime, since the backend judges
            // expiry by its own clock.
            Thread.sleep(4_100)
            // The countdown, on the screen's clock, still runs: the expired text comes from the poll,
            // and the countdown's next tick must not bring the time back.
            expired.pollUntil(R.id.timerText, string(R.string.tv_qr_expired))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(string(R.string.tv_qr_expired), expired.text(R.id.timerText))
        }
        // Points the app back at the main backend for the last case.
        System.setProperty("tv.api.baseUrl", backend.baseUrl)

        val failing = open()
        // Closing the backend makes the next poll fail.
        backend.close()
        failing.pollUntil(R.id.errorText, string(R.string.tv_backend_error))
    }

    @Test
    fun refreshMakesANewSession() {
        val login = open()
        val first = login.code()
        login.findViewById<Button>(R.id.refreshQrButton)!!.performClick()
        host.settle { login.code() != first }
        assertEquals("${backend.baseUrl}/tv-login/${login.code()}", login.qr(R.id.qrImage))
    }
}
