/*
 * Shows a QR code and a short code for a TV sign-in session fetched from a backend, then polls
 * that session's status until it is authorized, expired or cancelled, or its expiry time passes.
 * createLoginSession requests a session and passes it to showSession, which draws the QR bitmap,
 * starts a one-second countdown and starts polling every 2.5 seconds. The countdown timer and the
 * polling job are kept in fields and cancelled before each new session is requested and on
 * destroy. On authorization the device token is saved, the main TV screen opens and this activity
 * finishes.
 */
package io.nekohasekai.sagernet.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutTvQrLoginBinding
import io.nekohasekai.sagernet.tv.api.TvApiClient
import io.nekohasekai.sagernet.tv.api.TvApiClients
import io.nekohasekai.sagernet.tv.api.TvApiResult
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import io.nekohasekai.sagernet.tv.api.TvLoginSession
import io.nekohasekai.sagernet.tv.api.TvLoginSessionStatus
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TvQrLoginActivity : AppCompatActivity() {

    private lateinit var binding: LayoutTvQrLoginBinding

    private val apiClient: TvApiClient = TvApiClients.create()

    /**
     * Session expiry in epoch milliseconds, set by showSession and read by startCountdown; it
     * stays 0 until the first session arrives.
     */
    private var expiresAtMillis = 0L
    private var timer: CountDownTimer? = null
    private var pollingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvQrLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.refreshQrButton.setOnClickListener { createLoginSession() }
        binding.backButton.setOnClickListener { finish() }
        createLoginSession()
        binding.refreshQrButton.requestFocus()
    }

    override fun onDestroy() {
        pollingJob?.cancel()
        timer?.cancel()
        super.onDestroy()
    }

    private fun createLoginSession() {
        pollingJob?.cancel()
        timer?.cancel()
        binding.errorText.text = ""
        // Refresh stays disabled while the request is in flight; it is enabled again on error
        // below or once showSession displays a session.
        binding.refreshQrButton.isEnabled = false
        binding.timerText.text = getString(R.string.tv_qr_loading)

        lifecycleScope.launch {
            when (val result = apiClient.createTvLoginSession()) {
                is TvApiResult.Success -> showSession(result.value)
                is TvApiResult.Error -> {
                    binding.errorText.text = getString(R.string.tv_backend_error)
                    binding.refreshQrButton.isEnabled = true
                    binding.refreshQrButton.requestFocus()
                }
            }
        }
    }

    private fun showSession(session: TvLoginSession) {
        expiresAtMillis = session.expiresAt.toEpochMilli()
        binding.codeText.text = getString(R.string.tv_qr_code_template, session.code)
        binding.qrImage.setImageBitmap(
            createQrBitmap(
                value = session.qrUrl,
                size = resources.getDimensionPixelSize(R.dimen.tv_qr_size),
            ),
        )
        binding.refreshQrButton.isEnabled = true
        startCountdown()
        startPolling(session.code, session.expiresAt)
    }

    private fun startPolling(code: String, expiresAt: Instant) {
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch {
            // The loop also ends once the expiry instant passes, even if the server never reports
            // Expired. Because the delay comes first, the first status check happens 2.5 seconds
            // after the QR appears.
            while (isActive && Instant.now().isBefore(expiresAt)) {
                delay(POLLING_INTERVAL_MS)
                // A failed status request only shows an error text; the loop keeps polling.
                when (val result = apiClient.getTvLoginSessionStatus(code)) {
                    is TvApiResult.Success -> handleStatus(result.value)
                    is TvApiResult.Error -> binding.errorText.text = getString(R.string.tv_backend_error)
                }
            }
        }
    }

    private fun handleStatus(status: TvLoginSessionStatus) {
        when (status.status) {
            TvLoginSessionStatus.Status.Pending -> Unit
            TvLoginSessionStatus.Status.Authorized -> {
                // An Authorized status without a token is ignored, so polling continues and a
                // later response may carry the token.
                val token = status.deviceToken ?: return
                pollingJob?.cancel()
                TvAuthStore(this).saveDeviceToken(token)
                startActivity(Intent(this, TvMainActivity::class.java))
                finish()
            }
            TvLoginSessionStatus.Status.Expired -> {
                pollingJob?.cancel()
                // Stops the countdown, so no later tick overwrites the expired text, and runs the
                // expired-state UI at once instead of waiting for the countdown to reach zero.
                timer?.cancel()
                timer?.onFinish()
            }
            TvLoginSessionStatus.Status.Cancelled -> {
                pollingJob?.cancel()
                // The countdown keeps running here; the user gets a fresh session through the
                // refresh button.
                binding.errorText.text = getString(R.string.tv_qr_cancelled)
                binding.refreshQrButton.requestFocus()
            }
        }
    }

    private fun startCountdown() {
        timer?.cancel()
        // Clamped at zero so an expiry already in the past gives a timer that finishes at once.
        // For example, 90,500 ms left first shows 01:30 and then counts down once per second.
        val timeoutMillis = (expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        timer = object : CountDownTimer(timeoutMillis, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                binding.timerText.text = getString(
                    R.string.tv_qr_timer_template,
                    formatRemaining(millisUntilFinished),
                )
            }

            override fun onFinish() {
                binding.timerText.text = getString(R.string.tv_qr_expired)
                binding.refreshQrButton.requestFocus()
            }
        }.start()
    }

    private fun formatRemaining(millis: Long): String {
        // Seconds are truncated, not rounded: 90,999 ms becomes 90 s, which is 1 minute and 30
        // seconds, giving "01:30".
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis).coerceAtLeast(0L)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    private fun createQrBitmap(value: String, size: Int): Bitmap {
        val hints = mutableMapOf<EncodeHintType, Any>()
        // Content outside Latin-1 needs an explicit UTF-8 charset hint
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) {
            hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.name()
        }

        // The writer scales the code to size by size, so the matrix is read with the same
        // coordinates as the bitmap.
        val matrix = MultiFormatWriter()
            .encode(value, BarcodeFormat.QR_CODE, size, size, hints)

        // RGB_565 is enough because only black and white are written; each of the size by size
        // pixels is set from the matrix, with set modules drawn black.
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) Color.BLACK else Color.WHITE,
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * Milliseconds between status requests in startPolling.
         */
        const val POLLING_INTERVAL_MS = 2_500L
    }
}
