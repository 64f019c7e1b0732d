/*
 * Binds TunnelService with ACTION_BIND and registers a binder callback once connected. It then
 * forwards the service's state changes and its connection events to one Callback. connect and
 * disconnect must pair: connect does nothing while bound, and disconnect unregisters the callback,
 * unbinds, and clears binder, service and Callback. State changes arrive on a binder thread and
 * binder deaths on another, so both are posted to the main looper. The ServiceConnection events
 * already run there.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback

/**
 * Binds TunnelService and hands its state changes to a Callback on the main thread.
 */
class SagerConnection(
    private var connectionId: Int,
    private val listenForDeath: Boolean,
) : ServiceConnection, IBinder.DeathRecipient {

    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: ISagerNetService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var bound = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    private var service: ISagerNetService? = null

    private val serviceCallback = object : ISagerNetServiceCallback.Stub() {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            handler.post {
                // Turns the ordinal back into a State, so the enum order here must match the
                // service's.
                callback?.stateChanged(BaseService.State.values()[state], profileName, msg)
            }
        }
    }

    /** Sets the id by which this connection is known; the service keeps nothing per id. */
    fun updateConnectionId(id: Int) {
        connectionId = id
    }

    fun connect(context: Context, callback: Callback) {
        // A second connect while bound is ignored, and the first Callback is kept.
        if (bound) return
        bound = true
        this.callback = callback
        val intent = Intent(context, TunnelService::class.java).setAction(TunnelService.ACTION_BIND)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        try {
            service?.unregisterCallback(serviceCallback)
        } catch (_: RemoteException) {
        }
        // unbindService throws for a connection that is not bound, hence the flag check.
        if (bound) context.unbindService(this)
        if (listenForDeath) binder?.unlinkToDeath(this, 0)
        bound = false
        binder = null
        service = null
        callback = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder that is not an ISagerNetService leaves this connection with no service and no
        // Callback call.
        val service = ISagerNetService.Stub.asInterface(binder) ?: return
        this.binder = binder
        this.service = service
        if (listenForDeath) binder?.linkToDeath(this, 0)
        service.registerCallback(serviceCallback)
        callback?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
        service = null
        callback?.onServiceDisconnected()
    }

    /**
     * Clearing service here makes a later disconnect skip the unregister call on the dead binder.
     */
    override fun binderDied() {
        binder = null
        service = null
        handler.post { callback?.onBinderDied() }
    }
}
