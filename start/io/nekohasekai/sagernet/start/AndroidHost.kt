package io.nekohasekai.sagernet.start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import io.nekohasekai.sagernet.bg.TunnelService
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Android's part for the app under Robolectric, in the start and in the tests: a TV's screen; it creates the
 * app's VPN service once, binds it for the app and runs the commands that the app starts it with,
 * answers the VPN consent prompt, and runs the main looper while the app's network calls finish.
 */
class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(TunnelService::class.java).create()
    private var startId = 0

    init {
        // A TV has no touch screen: its windows are not in touch mode, so D-pad focus shows.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val intent = Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_BIND)
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.get().onBind(intent))
    }

    /** Runs the main looper and the service's commands until [done] holds. */
    fun settle(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            val command = shadowOf(app).nextStartedService
            if (command != null) {
                // Robolectric lists the intents of bindService among the started ones.
                if (command.action != TunnelService.ACTION_BIND) service.withIntent(command).startCommand(0, ++startId)
                continue
            }
            check(System.currentTimeMillis() < end) { "The app did not settle in time" }
            Thread.sleep(10)
        }
    }

    /** Answers the consent prompt of the VpnRequestActivity that [activity] started. */
    fun answerVpnConsent(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val requestActivity = Robolectric.buildActivity(VpnRequestActivity::class.java, request.intent).setup().get()
        shadowOf(requestActivity).nextStartedActivityForResult?.let { prompt ->
            // Android remembers a consent that was given.
            if (grant) ShadowVpnService.setPrepareResult(null)
            val result = if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(requestActivity).receiveResult(prompt.intent, result, null)
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(requestActivity).resultCode, null)
    }
}
