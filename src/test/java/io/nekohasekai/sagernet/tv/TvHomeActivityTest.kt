/*
 * Checks that the Leanback launcher intent resolves to TvHomeActivity, where the QR button starts
 * visible and focused beside a visible support button. It also checks that the two buttons start
 * the login and support screens. Finally, Back must send the task to the background without
 * finishing the activity.
 */
package io.nekohasekai.sagernet.tv

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.start.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvHomeActivityTest {

    @Test
    fun launcherOpensHomeWhichLeadsToLoginAndSupportAndStaysOnBack() {
        val app = AndroidHost().app
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        // Resolving through the package manager checks the manifest's launcher entry, not just the
        // class.
        val target = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        assertEquals(TvHomeActivity::class.java.name, target.name)
        val home = Robolectric.buildActivity(TvHomeActivity::class.java, launcher).setup().get()

        val showQr = home.findViewById<Button>(R.id.showQrButton)!!
        assertTrue(showQr.isShown && showQr.isFocused)
        assertTrue(home.findViewById<Button>(R.id.supportButton)!!.isShown)
        showQr.performClick()
        // nextStartedActivity consumes the intent it returns, so the support check after it sees
        // only its own start.
        assertEquals(TvQrLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<Button>(R.id.supportButton)!!.performClick()
        assertEquals(TvSupportActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Back is sent as a full down and up pair.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(shadowOf(home).isTaskMovedToBack)
        assertFalse(home.isFinishing)
    }
}
