/*
 * Runs a TV home screen that turns a VPN service on and off, shows subscription and server details
 * fetched from a backend, and asks the backend for the best server. Backend calls run as
 * lifecycleScope coroutines, and a fetched device config is saved through TvManagedProfile before
 * the VPN start flow is launched. Service state comes back through the SagerConnection callbacks,
 * and each of them goes through changeState, which updates DataStore.serviceState, the connected
 * flag and the power button. Coroutines and service callbacks both enable and disable the power
 * button, so its state comes from whichever of them wrote last.
 */
package io.nekohasekai.sagernet.tv

import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutTvMainBinding
import io.nekohasekai.sagernet.tv.api.DeviceConfig
import io.nekohasekai.sagernet.tv.api.TvApiClient
import io.nekohasekai.sagernet.tv.api.TvApiClients
import io.nekohasekai.sagernet.tv.api.TvApiErrorKind
import io.nekohasekai.sagernet.tv.api.TvApiResult
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import io.nekohasekai.sagernet.ui.VpnRequestActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

class TvMainActivity : AppCompatActivity(), SagerConnection.Callback {

    private val apiClient: TvApiClient = TvApiClients.create()
    /**
     * Lazy, so it is built on first use, which comes after onCreate has started.
     */
    private val authStore: TvAuthStore by lazy { TvAuthStore(this) }
    /**
     * Lazy because it needs authStore.
     */
    private val managedProfile: TvManagedProfile by lazy { TvManagedProfile(authStore) }

    private lateinit var binding: LayoutTvMainBinding
    /**
     * Mirrors state.connected from the last changeState call, and showConfigError clears it, so
     * the next press tries to connect again.
     */
    private var connected = false
    /**
     * Set while a config fetch is running, so repeated presses cannot start a second fetch.
     */
    private var preparingConnection = false

    /**
     * Released in onDestroy and rebound in onBinderDied, and its id is switched in onStart and
     * onStop.
     */
    private val connection = SagerConnection(2, true)

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity starts. Only a denial is handled here: it resets the UI through showConfigError,
     * which shows its own toast, and then the permission toast is shown as well.
     */
    private val vpnStart = registerForActivityResult(VpnRequestActivity.StartService()) { denied ->
        if (denied) {
            showConfigError(TvApiErrorKind.Unknown)
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.powerButton.setOnClickListener { toggleConnection() }
        binding.serverText.isFocusable = true
        binding.serverText.setOnClickListener {
            startActivity(Intent(this, TvServerSelectionActivity::class.java))
        }
        binding.serverButton.setOnClickListener { changeServerBest() }
        binding.renewButton.setOnClickListener { startActivity(Intent(this, TvPaymentActivity::class.java)) }
        binding.supportButton.setOnClickListener { startActivity(Intent(this, TvSupportActivity::class.java)) }

        // Gives D-pad focus to the power button on launch.
        binding.powerButton.requestFocus()
        // Draws the stored state at once, before the service binding reports the live state.
        changeState(DataStore.serviceState)
        connection.connect(this, this)
        loadDeviceState()
    }

    private fun loadDeviceState() {
        // If no token is stored, the fixed literal token is sent instead.
        val token = authStore.getDeviceToken() ?: "mock-device-token"

        lifecycleScope.launch {
            when (val result = apiClient.getDeviceMe(token)) {
                is TvApiResult.Success -> {
                    val device = result.value
                    // Both templates use formatDate, so a null subscriptionUntil shows the
                    // unknown-date string and not a crash.
                    binding.subscriptionText.text = if (device.trialActive) {
                        getString(
                            R.string.tv_trial_active_template,
                            formatDate(device.subscriptionUntil),
                        )
                    } else {
                        getString(
                            R.string.tv_subscription_active_template,
                            formatDate(device.subscriptionUntil),
                        )
                    }
                    binding.serverText.text = getString(
                        R.string.tv_current_server_template,
                        device.currentServer?.country ?: getString(R.string.tv_server_auto),
                    )
                    // The power button is enabled only when the device is neither banned nor over
                    // its device limit.
                    binding.powerButton.isEnabled = !device.isBanned && !device.deviceLimitExceeded
                }
                is TvApiResult.Error -> {
                    // Only the subscription line changes on error; the server text and the button
                    // keep their earlier values.
                    binding.subscriptionText.text = getString(R.string.tv_backend_error)
                }
            }
        }
    }

    private fun toggleConnection() {
        // A start is tried only when the service cannot be stopped and is not marked connected.
        // Every other case, including connected being true, stops the VPN.
        if (!DataStore.serviceState.canStop && !connected) {
            prepareConfigBeforeConnect()
        } else {
            stopVpn()
        }
    }

    private fun prepareConfigBeforeConnect() {
        if (preparingConnection) return

        preparingConnection = true
        // Kept disabled until the coroutine below finishes.
        binding.powerButton.isEnabled = false
        binding.connectionStatusText.text = getString(R.string.tv_status_connecting)

        val token = authStore.getDeviceToken() ?: "mock-device-token"
        lifecycleScope.launch {
            when (val result = apiClient.getDeviceConfig(token)) {
                is TvApiResult.Success -> saveConfigAndStartVpn(result.value, token)
                is TvApiResult.Error -> showConfigError(result.kind)
            }
            // Runs after both branches. The button is re-enabled only if the service has not
            // started; once it has, changeState controls the button.
            preparingConnection = false
            if (!DataStore.serviceState.started) {
                binding.powerButton.isEnabled = true
            }
        }
    }

    /**
     * Steps run in order: save the config, update the labels, send the connect event, then launch
     * the VPN start. If the save fails, the method returns before any of them.
     */
    private suspend fun saveConfigAndStartVpn(config: DeviceConfig, token: String) {
        if (!managedProfile.saveConfig(config).isSuccess) {
            showConfigError(TvApiErrorKind.Unknown)
            return
        }

        binding.serverText.text = getString(
            R.string.tv_current_server_template,
            listOfNotNull(config.server.country, config.server.city).joinToString(" / ")
                .ifBlank { getString(R.string.tv_server_auto) },
        )
        // The ping label changes only when the config has a ping, so otherwise the earlier text
        // stays.
        config.server.pingMs?.let { ping ->
            binding.pingText.text = getString(R.string.tv_ping_template, ping)
        }

        apiClient.sendConnectEvent(token)
        // The launcher's callback reacts only to a denial. A successful start is seen through
        // stateChanged.
        vpnStart.launch(null)
    }

    private fun stopVpn() {
        // The button stays disabled until changeState receives Stopped or Idle.
        binding.powerButton.isEnabled = false
        binding.connectionStatusText.text = getString(R.string.tv_status_connecting)
        SagerNet.stopService()

        lifecycleScope.launch {
            // The disconnect event is sent only when a real token is stored, unlike the calls that
            // use the literal token.
            authStore.getDeviceToken()?.let { token ->
                apiClient.sendDisconnectEvent(token)
            }
        }
    }

    private fun changeServerBest() {
        val token = authStore.getDeviceToken() ?: "mock-device-token"
        binding.serverButton.isEnabled = false
        binding.serverText.text = getString(R.string.tv_best_server_selecting)

        lifecycleScope.launch {
            // Only success or failure of the switch matters. On success the config is fetched
            // again to get the newly chosen server.
            when (apiClient.changeServer(token, BEST_SERVER_MODE)) {
                is TvApiResult.Success -> saveBestServerConfig(token)
                is TvApiResult.Error -> showBestServerError()
            }
            // Re-enabled on both paths, after saveBestServerConfig has finished.
            binding.serverButton.isEnabled = true
        }
    }

    private suspend fun saveBestServerConfig(token: String) {
        when (val result = apiClient.getDeviceConfig(token)) {
            is TvApiResult.Success -> {
                if (!managedProfile.saveConfig(result.value).isSuccess) {
                    showBestServerError()
                    return
                }

                val server = result.value.server
                binding.serverText.text = getString(
                    R.string.tv_current_server_template,
                    listOfNotNull(server.country, server.city).joinToString(" / ")
                        .ifBlank { getString(R.string.tv_server_auto) },
                )
                server.pingMs?.let { ping ->
                    binding.pingText.text = getString(R.string.tv_ping_template, ping)
                }

                // The running service is reloaded so it uses the newly saved profile. When the VPN
                // is off, the saved config is used on the next start.
                if (DataStore.serviceState.canStop) {
                    SagerNet.reloadService()
                }
                Toast.makeText(this, R.string.tv_server_changed, Toast.LENGTH_SHORT).show()
            }
            is TvApiResult.Error -> showBestServerError()
        }
    }

    private fun showBestServerError() {
        Toast.makeText(this, R.string.tv_server_change_failed, Toast.LENGTH_SHORT).show()
        // Reloading the device state replaces the "selecting" text with the current server.
        loadDeviceState()
    }

    /**
     * Resets the power controls so the user can try again, then shows a toast that depends on the
     * error kind.
     */
    private fun showConfigError(kind: TvApiErrorKind) {
        connected = false
        binding.connectionStatusText.text = getString(R.string.tv_status_error)
        binding.powerButton.text = getString(R.string.tv_turn_on)
        binding.powerButton.isEnabled = true

        val messageRes = when (kind) {
            TvApiErrorKind.SubscriptionExpired -> R.string.tv_subscription_expired
            TvApiErrorKind.Banned -> R.string.tv_access_limited
            TvApiErrorKind.DeviceLimitExceeded -> R.string.tv_device_limit_exceeded
            else -> R.string.tv_connection_prepare_error
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    private fun changeState(state: BaseService.State, msg: String? = null) {
        // Stored so toggleConnection reads the same state the UI shows.
        DataStore.serviceState = state
        connected = state.connected

        when (state) {
            BaseService.State.Connecting -> {
                binding.connectionStatusText.text = getString(R.string.tv_status_connecting)
                binding.powerButton.isEnabled = false
            }
            BaseService.State.Connected -> {
                binding.connectionStatusText.text = getString(R.string.tv_status_connected)
                binding.powerButton.text = getString(R.string.tv_turn_off)
                binding.powerButton.isEnabled = true
            }
            BaseService.State.Stopping -> {
                binding.connectionStatusText.text = getString(R.string.tv_status_connecting)
                binding.powerButton.isEnabled = false
            }
            BaseService.State.Stopped,
            BaseService.State.Idle -> {
                binding.connectionStatusText.text = getString(R.string.tv_status_off)
                binding.powerButton.text = getString(R.string.tv_turn_on)
                binding.powerButton.isEnabled = true
            }
        }

        // A service message overrides the status text with the error label after the branch above
        // has run, but keeps the button state that branch set.
        if (msg != null) {
            binding.connectionStatusText.text = getString(R.string.tv_status_error)
            Toast.makeText(this, R.string.tv_connection_prepare_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg)
    }

    override fun onServiceConnected(service: ISagerNetService) {
        changeState(
            try {
                // service.state is used as an index into State.values(), and a RemoteException
                // falls back to Idle.
                BaseService.State.values()[service.state]
            } catch (_: RemoteException) {
                BaseService.State.Idle
            }
        )
    }

    override fun onServiceDisconnected() {
        changeState(BaseService.State.Idle)
    }

    override fun onBinderDied() {
        // Rebinds after the service process dies, so callbacks keep arriving.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onStart() {
        // Sets the id back to the value the connection was created with.
        connection.updateConnectionId(2)
        super.onStart()
    }

    override fun onStop() {
        connection.updateConnectionId(3)
        super.onStop()
    }

    override fun onDestroy() {
        // Unbinds before the activity is torn down, so callbacks stop reaching a destroyed
        // activity.
        connection.disconnect(this)
        super.onDestroy()
    }

    private fun showStub(messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    private fun formatDate(value: Instant?): String {
        if (value == null) return getString(R.string.tv_unknown_date)
        // Uses the device's time zone, so the same instant can show a different day than in UTC.
        // The pattern gives a two-digit day, two-digit month and four-digit year separated by
        // dots.
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
        return formatter.format(value)
    }

    private companion object {
        /**
         * The mode string sent to changeServer when asking for the best server.
         */
        const val BEST_SERVER_MODE = "auto"
    }
}
