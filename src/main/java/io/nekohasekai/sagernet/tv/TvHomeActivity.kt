/*
 * Shows the TV home screen, where one button opens the QR login screen and the other opens the
 * support screen, both as new activities stacked on this one.
 */
package io.nekohasekai.sagernet.tv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.nekohasekai.sagernet.databinding.LayoutTvHomeBinding

class TvHomeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the click listeners can run; reading it earlier would throw.
     */
    private lateinit var binding: LayoutTvHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutTvHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.showQrButton.setOnClickListener {
            startActivity(Intent(this, TvQrLoginActivity::class.java))
        }

        binding.supportButton.setOnClickListener {
            startActivity(Intent(this, TvSupportActivity::class.java))
        }

        // Puts initial focus on the QR button so remote navigation starts there.
        binding.showQrButton.requestFocus()
    }

    // Back moves the app to the background instead of finishing this activity.
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
