/*
 * Checks that the support screen shows the support QR code and a device id, both without and with
 * an Android id set.
 */
package io.nekohasekai.sagernet.tv

import android.provider.Settings
import io.nekohasekai.sagernet.R
import org.junit.Assert.assertEquals
import org.junit.Test

class TvSupportActivityTest : StandInTest() {

    @Test
    fun showsSupportQrAndDeviceIdFromAndroidIdOrLocal() {
        val local = launch<TvSupportActivity>()
        // When no ANDROID_ID is set, the device id falls back to TV-LOCAL.
        assertEquals(string(R.string.tv_support_device_id_template, "TV-LOCAL"), local.text(R.id.deviceIdText))

        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789a1b2c3")
        val support = launch<TvSupportActivity>()
        assertEquals("https://t.me/example_support", support.qr(R.id.qrImage))
        // With the id 0123456789a1b2c3, the screen shows its last six characters in upper case:
        // TV-A1B2C3.
        assertEquals(string(R.string.tv_support_device_id_template, "TV-A1B2C3"), support.text(R.id.deviceIdText))
    }
}
