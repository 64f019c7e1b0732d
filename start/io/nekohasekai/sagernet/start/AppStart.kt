package io.nekohasekai.sagernet.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tvbackend.TvBackendStandIn

/**
 * The start: runs the app under Robolectric, its host here, as a TV would. With the backend
 * stand-in on 127.0.0.1 and the app's API setting pointed at it, it starts the activity that the
 * manifest's launcher intent resolves to, prints the texts that the screen shows and writes a PNG
 * of the window. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppStart {

    @Test
    fun start() {
        TvBackendStandIn().use { backend ->
            System.setProperty("tv.api.baseUrl", backend.baseUrl)
            val host = AndroidHost()
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(host.app.packageName)
            val target = host.app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
            launcher.setClassName(target.packageName, target.name)
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(target.name) as Class<Activity>
            val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
            host.settle { true }

            println("Started ${target.name}; the screen shows:")
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/app-start.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the window: $png")
        }
        System.clearProperty("tv.api.baseUrl")
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) {
            println("  ${view.text}${if (view.isFocused) "   [focused]" else ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
