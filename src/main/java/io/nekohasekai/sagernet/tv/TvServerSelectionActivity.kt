/*
 * Lists backend servers as focusable buttons on a TV screen and switches the device to the one the
 * user picks. On start it reads the device token and fetches the server list. Each button click
 * then calls changeServer, fetches the device config, stores it through TvManagedProfile and, if
 * the proxy service is running, reloads it before closing. The same token flows from loadServers
 * into every button handler. All network calls run in lifecycleScope, so they stop when the
 * activity is destroyed.
 */
package io.nekohasekai.sagernet.tv

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutTvServerSelectionBinding
import io.nekohasekai.sagernet.tv.api.TvApiClients
import io.nekohasekai.sagernet.tv.api.TvApiResult
import io.nekohasekai.sagernet.tv.api.TvAuthStore
import io.nekohasekai.sagernet.tv.api.TvServer
import kotlinx.coroutines.launch

class TvServerSelectionActivity : AppCompatActivity() {

    private lateinit var binding: LayoutTvServerSelectionBinding
    private val apiClient = TvApiClients.create()
    /**
     * Lazy because the store needs this activity as a Context, which is only usable after
     * construction; managedProfile in turn builds on it.
     */
    private val authStore by lazy { TvAuthStore(this) }
    private val managedProfile by lazy { TvManagedProfile(authStore) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvServerSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener { finish() }
        binding.backButton.requestFocus()

        loadServers()
    }

    private fun loadServers() {
        // With no stored token, the fixed string is sent instead, so the request is still made.
        val token = authStore.getDeviceToken() ?: "mock-device-token"
        lifecycleScope.launch {
            when (val result = apiClient.getAvailableServers(token)) {
                is TvApiResult.Success -> showServers(result.value, token)
                is TvApiResult.Error -> showEmpty(R.string.tv_backend_error)
            }
        }
    }

    private fun showServers(servers: List<TvServer>, token: String) {
        binding.statusText.visibility = View.GONE
        // Clearing first keeps a repeated call from appending a second copy of the list.
        binding.serverList.removeAllViews()
        if (servers.isEmpty()) {
            showEmpty(R.string.tv_no_servers)
            return
        }

        servers.forEachIndexed { index, server ->
            val button = Button(this).apply {
                text = serverLabel(server)
                textSize = 22f
                isAllCaps = false
                isFocusable = true
                setTextColor(getColor(android.R.color.white))
                setBackgroundResource(R.drawable.tv_button_background)
                setOnClickListener { selectServer(token, server, this) }
            }
            binding.serverList.addView(button, serverLayoutParams())
            // Focusing the first entry lets a remote's D-pad start on the list instead of the back
            // button.
            if (index == 0) {
                button.requestFocus()
            }
        }
    }

    private fun selectServer(token: String, server: TvServer, button: Button) {
        // Disabling only the clicked button stops repeat requests for it while the call is
        // pending; other buttons stay clickable.
        button.isEnabled = false
        binding.statusText.visibility = View.VISIBLE
        binding.statusText.text = getString(R.string.tv_server_selecting)
        lifecycleScope.launch {
            when (apiClient.changeServer(token, server.id)) {
                is TvApiResult.Success -> saveChangedServer(token, button)
                is TvApiResult.Error -> showSelectError(button)
            }
        }
    }

    private suspend fun saveChangedServer(token: String, button: Button) {
        // The new config is fetched only after the backend has accepted the change, so it should
        // reflect the chosen server.
        when (val config = apiClient.getDeviceConfig(token)) {
            is TvApiResult.Success -> {
                val saveResult = managedProfile.saveConfig(config.value)
                if (saveResult.isSuccess) {
                    // A stopped service just keeps the saved config; only a running one is
                    // reloaded to apply it now.
                    if (DataStore.serviceState.canStop) SagerNet.reloadService()
                    Toast.makeText(this, R.string.tv_server_changed, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    showSelectError(button)
                }
            }

            is TvApiResult.Error -> showSelectError(button)
        }
    }

    private fun showSelectError(button: Button) {
        // Re-enabling lets the user retry the same server.
        button.isEnabled = true
        showEmpty(R.string.tv_server_change_failed)
    }

    /**
     * Shared by every status message, not only the empty-list case.
     */
    private fun showEmpty(messageRes: Int) {
        binding.statusText.visibility = View.VISIBLE
        binding.statusText.text = getString(messageRes)
    }

    private fun serverLabel(server: TvServer): String {
        // Null parts are dropped, e.g. country "DE" with no city gives "DE".
        val place = listOfNotNull(server.country, server.city).joinToString(" / ")
        // Recommended wins over ping; a server with neither gets no suffix.
        val suffix = when {
            server.recommended -> getString(R.string.tv_server_recommended)
            server.pingMs != null -> getString(R.string.tv_ping_short_template, server.pingMs)
            else -> ""
        }
        // Blank parts are filtered so no stray double space remains, e.g. "DE / Berlin" plus a
        // ping suffix joins with two spaces, while a lone suffix stands by itself.
        return listOf(place, suffix).filter { it.isNotBlank() }.joinToString("  ")
    }

    private fun serverLayoutParams(): LinearLayout.LayoutParams {
        // Fresh params per button: full width, fixed height from resources, with the gap applied
        // as a bottom margin.
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.tv_server_button_height),
        ).apply {
            bottomMargin = resources.getDimensionPixelSize(R.dimen.tv_server_button_gap)
        }
    }
}
