/*
 * The README's start command, not a test and not app code: it does the host's part of running the
 * app the way a phone would, under Robolectric (the Android host here), with the warning server's
 * replacement running. It starts the manifest's providers, launches MainActivity (a fresh install
 * with -Dstart.fresh=true, which shows the first-run setup, otherwise one with a stored place and
 * finished setup), lets the first refresh finish, goes through the tabs and the "Mehr" pages as a
 * user taps them, prints the texts each shows and saves a PNG of each to target/screens/.
 */
package de.jalterix.nowcast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    @get:Rule val compose = emptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun run() {
        AppHost.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        if (System.getProperty("start.fresh") != "true") {
            // An install that already has its place and answered the push question.
            LegacyStores(context).saveLocation(50.6736, 7.1925, "Königswinter")
            LegacyStores(context).setString("v3163PushConsentDecision", "DECLINED")
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        if (System.getProperty("start.fresh") == "true") {
            show("setup")
            return
        }
        for (tab in Screen.entries) {
            tap(tab.label)
            show(tab.name.lowercase())
        }
        for (page in listOf("Status", "Standort", "Warntöne", "Einstellungen", "Diagnose", "App-Update", "Kontakt")) {
            tap(page)
            show("mehr-" + page.lowercase().replace('ö', 'o'))
            tap("‹ Mehr")
        }
        scenario.close()
    }

    private fun tap(label: String) {
        compose.onAllNodes(hasText(label) and hasClickAction(), useUnmergedTree = false)[0].performClick()
        settle()
    }

    /** Lets the UI and the background refresh run until nothing is loading any more. */
    private fun settle() {
        repeat(40) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            val loading = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()
            if (!loading && it > 2) return
            Thread.sleep(250)
        }
    }

    private fun show(name: String) {
        println("==== $name")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            texts(root).forEach { println("  $it") }
        }
        scenario.onActivity { activity ->
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            // A dialog has a window of its own: draw it over the activity where it stands.
            val canvas = Canvas(bitmap)
            windowViews().filter { it !== window.decorView && it.isShown }.forEach { view ->
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.drawColor(0x66000000)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
