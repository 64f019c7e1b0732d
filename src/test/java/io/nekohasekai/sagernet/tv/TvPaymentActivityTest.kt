/*
 * Checks that TvPaymentActivity shows a payment QR and a countdown and keeps polling while unpaid.
 * Once the backend marks the device paid, the screen must close with a toast of the paid-until
 * date. With a failing backend it shows the error and enables refresh.
 */
package io.nekohasekai.sagernet.tv

import android.os.Looper
import io.nekohasekai.sagernet.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TvPaymentActivityTest : StandInTest() {

    private fun open() = launch<TvPaymentActivity>().also { payment ->
        host.settle { payment.binding.qrImage.drawable != null || payment.binding.refreshButton.isEnabled }
    }

    /** Lets one 3 s poll interval pass and waits for the poll's request to finish. */
    private fun poll(done: () -> Boolean) {
        // Advances the main looper's clock by 3 s so the next poll fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        host.settle(done = done)
    }

    @Test
    fun showsPaymentQrAndClosesWithActiveUntilOncePaid() {
        val token = signIn(paid = false)
        val payment = open()
        assertTrue(payment.qr(R.id.qrImage).startsWith("${backend.baseUrl}/pay/"))
        assertTrue(Regex(string(R.string.tv_qr_timer_template, "(09:5\\d|10:00)")).matches(payment.text(R.id.statusText)))

        // Unpaid, the screen stays and polls again.
        poll { true }
        // Gives the poll's request, which runs off the main thread, time to return before
        // settling.
        Thread.sleep(500)
        host.settle { true }
        assertFalse(payment.isFinishing)

        backend.markPaid(token, PAID_UNTIL)
        poll { payment.isFinishing }
        assertEquals(string(R.string.tv_subscription_active_template, PAID_UNTIL_TEXT), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBackendErrorShowsTheErrorText() {
        val payment = open()
        assertEquals(string(R.string.tv_backend_error), payment.text(R.id.statusText))
        assertTrue(payment.binding.refreshButton.isEnabled)
    }
}
