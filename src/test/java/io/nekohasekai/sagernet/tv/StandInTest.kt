/*
 * Base for Robolectric tests that run the app against a local TvBackendStandIn. Before each test
 * it points the app's API base URL at the backend through a system property and makes a new
 * AndroidHost. After each test it closes the backend and clears the property. Its helpers sign the
 * device in through the same QR flow a phone uses, fetch URLs, launch activities and read views,
 * including decoding a QR image with ZXing.
 */
package io.nekohasekai.sagernet.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.nekohasekai.sagernet.start.AndroidHost
import io.nekohasekai.sagernet.tv.api.RealTvApiClient
import io.nekohasekai.sagernet.tv.api.TvApiResult
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tvbackend.TvBackendStandIn

/** The app under Robolectric, pointed at a backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    val backend = TvBackendStandIn()
    lateinit var host: AndroidHost

    @Before
    fun pointAppAtBackend() {
        // The property is what links the app to this backend, and stopBackend clears it so it does
        // not reach the next test.
        System.setProperty("tv.api.baseUrl", backend.baseUrl)
        host = AndroidHost()
    }

    @After
    fun stopBackend() {
        backend.close()
        System.clearProperty("tv.api.baseUrl")
    }

    /** Signs the TV in as a phone does, by opening the session's QR link, and stores its token. */
    fun signIn(paid: Boolean = true): String = runBlocking {
        val client = RealTvApiClient()
        // The cast and the !! below make any backend failure fail the test at once.
        val session = (client.createTvLoginSession() as TvApiResult.Success).value
        // Opening the QR link approves the session, so the status request after it carries the
        // device token.
        open(session.qrUrl)
        val token = (client.getTvLoginSessionStatus(session.code) as TvApiResult.Success).value.deviceToken!!
        if (paid) backend.markPaid(token, PAID_UNTIL)
        TvAuthStore(host.app).saveDeviceToken(token)
        token
    }

    fun open(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().close()

    inline fun <reified T : Activity> launch(): T = Robolectric.buildActivity(T::class.java).setup().get()

    fun string(id: Int, vararg args: Any): String = host.app.getString(id, *args)

    fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** What the QR code in the image says. */
    fun Activity.qr(id: Int): String {
        // The pixels are read as ARGB ints, which RGBLuminanceSource turns into luminance for the
        // decoder.
        val bitmap = (findViewById<ImageView>(id)!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    companion object {
        /**
         * PAID_UNTIL_TEXT is how the screens show PAID_UNTIL, as the subscription assertions
         * compare.
         */
        val PAID_UNTIL: Instant = Instant.parse("2030-01-15T12:00:00Z")
        const val PAID_UNTIL_TEXT = "15.01.2030"
    }
}
