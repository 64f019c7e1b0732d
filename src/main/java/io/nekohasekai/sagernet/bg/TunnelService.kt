package io.nekohasekai.sagernet.bg

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.os.RemoteException
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import java.net.InetAddress
import proxycore.ProxyCore

/**
 * The VPN: opens the tunnel for the selected profile and hands it, with the profile's server, to
 * the proxy core. Every state change reaches each callback registered through the binder.
 */
class TunnelService : VpnService() {

    private val callbacks = RemoteCallbackList<ISagerNetServiceCallback>()
    private var state = BaseService.State.Idle
    private var tunnel: ParcelFileDescriptor? = null
    private var core: ProxyCore? = null

    private val binder = object : ISagerNetService.Stub() {
        override fun getState(): Int = this@TunnelService.state.ordinal

        override fun registerCallback(cb: ISagerNetServiceCallback) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: ISagerNetServiceCallback) {
            callbacks.unregister(cb)
        }
    }

    // The app's screens bind with ACTION_BIND for the state binder; the system binds for its own.
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == ACTION_BIND) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) stop() else start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        callbacks.kill()
        super.onDestroy()
    }

    /** Starts the selected profile, closing the one that runs first, as a reload does. */
    private fun start() {
        close()
        changeState(BaseService.State.Connecting)
        try {
            val profile = ProfileManager.getProfile(DataStore.selectedProxy)
                ?: error("No profile with id ${DataStore.selectedProxy}")
            val bean = profile.bean
            val tunnel = Builder()
                .setSession(bean.name)
                .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish() ?: error("The VPN permission is missing")
            this.tunnel = tunnel
            val core = ProxyCore(tunnel.fd, bean.serverAddress, bean.serverPort)
            this.core = core
            if (!core.start()) error("The proxy core did not start")
            changeState(BaseService.State.Connected, bean.name)
        } catch (e: Exception) {
            close()
            changeState(BaseService.State.Stopped, msg = e.message ?: e.toString())
        }
    }

    private fun stop() {
        changeState(BaseService.State.Stopping)
        close()
        changeState(BaseService.State.Stopped)
        stopSelf()
    }

    private fun close() {
        core?.close()
        core = null
        tunnel?.close()
        tunnel = null
    }

    private fun changeState(state: BaseService.State, profileName: String? = null, msg: String? = null) {
        this.state = state
        for (i in 0 until callbacks.beginBroadcast()) {
            try {
                callbacks.getBroadcastItem(i).stateChanged(state.ordinal, profileName, msg)
            } catch (_: RemoteException) {
                // A client that died is dropped from the list by RemoteCallbackList.
            }
        }
        callbacks.finishBroadcast()
    }

    companion object {
        const val ACTION_BIND = "io.nekohasekai.sagernet.BIND"
        const val ACTION_STOP = "io.nekohasekai.sagernet.STOP"
        private const val TUNNEL_ADDRESS = "172.19.0.1"
    }
}
