/*
 * Keeps the running Application in a static field and starts or stops TunnelService through
 * intents. Stopping sends ACTION_STOP to the service rather than stopping it directly.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.content.Intent
import io.nekohasekai.sagernet.bg.TunnelService

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must be set before any companion call or DataStore read, since application is
        // lateinit.
        application = this
    }

    companion object {
        lateinit var application: SagerNet

        fun startService() {
            application.startService(Intent(application, TunnelService::class.java))
        }

        fun stopService() {
            application.startService(
                Intent(application, TunnelService::class.java).setAction(TunnelService.ACTION_STOP)
            )
        }

        /** Starts the service again, so it runs the profile that is selected now. */
        fun reloadService() = startService()
    }
}
