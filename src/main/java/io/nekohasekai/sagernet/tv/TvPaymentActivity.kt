/*
 * Shows a payment QR code and closes once the backend reports an active subscription. On creation
 * and on each refresh press, createPaymentSession cancels any running poll and countdown, then
 * requests a new session with the stored device token. On success, showPaymentSession draws the QR
 * code and starts both a one-second countdown and a three-second status poll, each ending at the
 * session's expiry. The timer and pollingJob fields hold the work of the current session, and
 * onDestroy cancels both.
 */
package io.nekohasekai.sagernet.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutTvPaymentBinding
import io.nekohasekai.sagernet.tv.api.PaymentSession
import io.nekohasekai.sagernet.tv.api.TvApiClient
import io.nekohasekai.sagernet.tv.api.TvApiClients
import io.nekohasekai.sagernet.tv.api.TvApiResult
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TvPaymentActivity : AppCompatActivity() {

    private companion object {
        /**
         * The delay runs before each check, so the first status request comes three seconds after
         * polling starts.
         */
        const val POLLING_INTERVAL_MS = 3000L
    }

    lateinit var binding: LayoutTvPaymentBinding
    val apiClient: TvApiClient = TvApiClients.create()
    private var timer: CountDownTimer? = null
    private var pollingJob: Job? = null
    private val authStore by lazy { TvAuthStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.refreshButton.setOnClickListener { createPaymentSession() }
        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.requestFocus()
        createPaymentSession()
    }

    override fun onDestroy() {
        pollingJob?.cancel()
        timer?.cancel()
        super.onDestroy()
    }

    private fun createPaymentSession() {
        pollingJob?.cancel()
        timer?.cancel()
        binding.statusText.text = getString(R.string.tv_qr_loading)
        // Stays disabled until the request returns, so a second session cannot start while one is
        // in flight.
        binding.refreshButton.isEnabled = false

        // With no stored token, a fixed literal is sent, and the same value is later used for
        // polling.
        val deviceToken = authStore.getDeviceToken() ?: "mock-device-token"
        lifecycleScope.launch {
            when (val result = apiClient.createPaymentSession(deviceToken)) {
                is TvApiResult.Success -> showPaymentSession(result.value, deviceToken)
                is TvApiResult.Error -> {
                    binding.statusText.text = getString(R.string.tv_backend_error)
                    binding.refreshButton.isEnabled = true
                }
            }
        }
    }

    private fun showPaymentSession(session: PaymentSession, deviceToken: String) {
        val qrSize = resources.getDimensionPixelSize(R.dimen.tv_qr_size)
        binding.qrImage.setImageBitmap(createQrBitmap(session.qrUrl, qrSize))
        binding.refreshButton.isEnabled = true
        startCountdown(session.expiresAt)
        startSubscriptionPolling(deviceToken, session.expiresAt)
    }

    private fun startSubscriptionPolling(deviceToken: String, expiresAt: Instant) {
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch {
            // Expiry is checked before the delay, so one last request can follow expiry. For
            // example, with 4 s left, requests go out at 3 s and 6 s. Errors only change the
            // status text and the loop carries on.
            while (isActive && Instant.now().isBefore(expiresAt)) {
                delay(POLLING_INTERVAL_MS)
                when (val result = apiClient.getDeviceMe(deviceToken)) {
                    is TvApiResult.Success -> {
                        val until = result.value.subscriptionUntil
                        // A missing date or a date already past counts as not yet paid, and
                        // polling continues.
                        if (until != null && until.isAfter(Instant.now())) {
                            Toast.makeText(
                                this@TvPaymentActivity,
                                getString(R.string.tv_subscription_active_template, formatDate(until)),
                                Toast.LENGTH_LONG
                            ).show()
                            // finish does not end the loop here; the job stops when onDestroy
                            // cancels it.
                            finish()
                        }
                    }
                    is TvApiResult.Error -> binding.statusText.text = getString(R.string.tv_backend_error)
                }
            }
        }
    }

    private fun startCountdown(expiresAt: Instant) {
        // This is negative for a session that has already expired. Clamping it to zero makes the
        // timer go straight to onFinish.
        val millisLeft = expiresAt.toEpochMilli() - System.currentTimeMillis()
        // Each tick overwrites the status text, so it can replace an error message written by the
        // poller.
        timer = object : CountDownTimer(millisLeft.coerceAtLeast(0), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.statusText.text = getString(
                    R.string.tv_qr_timer_template,
                    formatRemaining(millisUntilFinished)
                )
            }

            override fun onFinish() {
                binding.statusText.text = getString(R.string.tv_qr_expired)
                // Moves focus to refresh so a single press asks for a new code.
                binding.refreshButton.requestFocus()
            }
        }.start()
    }

    private fun formatRemaining(millis: Long): String {
        // Partial seconds are dropped. For example, 125 900 ms becomes 125 s, which shows as
        // "02:05".
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis).coerceAtLeast(0)
        return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }

    private fun formatDate(value: Instant): String {
        // The date uses the device's time zone, so it can differ by a day from the UTC date.
        return DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.systemDefault())
            .format(value)
    }

    private fun createQrBitmap(value: String, size: Int): Bitmap {
        val hints = mutableMapOf<EncodeHintType, Any>()
        // Use UTF-8 only when the payload can't be encoded as Latin-1
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) {
            hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.name()
        }
        // Width and height are both size, so the matrix can be read at every pixel coordinate the
        // loops visit.
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // Dark modules become black and the rest white. RGB_565 has no alpha channel,
                    // so the image is fully opaque.
                    bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
        }
    }
}
