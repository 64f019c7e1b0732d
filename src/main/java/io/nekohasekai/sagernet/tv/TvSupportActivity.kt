/*
 * Shows a support screen with a QR code of a fixed support link and a short device identifier
 * taken from ANDROID_ID. It also gives focus to a back button for remote navigation.
 */
package io.nekohasekai.sagernet.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutTvSupportBinding
import java.nio.charset.StandardCharsets
import java.util.Locale

class TvSupportActivity : AppCompatActivity() {

    private lateinit var binding: LayoutTvSupportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvSupportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.qrImage.setImageBitmap(
            createQrBitmap(SUPPORT_URL, resources.getDimensionPixelSize(R.dimen.tv_qr_size)),
        )
        binding.deviceIdText.text = getString(
            R.string.tv_support_device_id_template,
            deviceId(),
        )
        binding.backButton.setOnClickListener { finish() }
        binding.backButton.requestFocus()
    }

    private fun deviceId(): String {
        // Keeps the last six characters in upper case, e.g. an ID ending "3f9a1c" gives
        // "TV-3F9A1C". A null ID becomes empty and then "LOCAL".
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeLast(6)
            ?.uppercase(Locale.US)
            .orEmpty()
        return "TV-${androidId.ifBlank { "LOCAL" }}"
    }

    private fun createQrBitmap(value: String, size: Int): Bitmap {
        val hints = mutableMapOf<EncodeHintType, Any?>()
        // The UTF-8 hint is set only when the text falls outside ISO-8859-1, so plain text is
        // encoded without it.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(value)) {
            hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.name()
        }
        val bitMatrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
        // RGB_565 has no alpha channel, which suits a pure black-and-white image.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        // Copies the matrix one pixel at a time, black where a module is set.
        for (x in 0 until size) {
            for (y in 0 until size) {
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    private companion object {
        const val SUPPORT_URL = "https://t.me/example_support"
    }
}
