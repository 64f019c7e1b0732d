package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import io.nekohasekai.sagernet.SagerNet

/**
 * Asks for the VPN consent where Android needs it, then starts the service. Its result is OK once
 * the service was started.
 */
class VpnRequestActivity : ComponentActivity() {

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finishWith(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = VpnService.prepare(this)
        if (intent == null) finishWith(true) else consent.launch(intent)
    }

    private fun finishWith(granted: Boolean) {
        if (granted) SagerNet.startService()
        setResult(if (granted) RESULT_OK else RESULT_CANCELED)
        finish()
    }

    /** Its result is true when the VPN consent was denied. */
    class StartService : ActivityResultContract<Void?, Boolean>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, VpnRequestActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode != Activity.RESULT_OK
    }
}
