/*
 * Walks the pages under MainActivity's Mehr tab and checks the effects of each page: stored
 * values, system intents, media players, exported files and server answers. open selects the tab,
 * then scrolls to a page entry and taps it. tap, field and waitFor wrap node lookups, and waitFor
 * polls up to 30 seconds for text that appears only after network or background work. The host
 * rule installs the app with a location and sets push consent to false before the activity rule
 * starts, so the push prompt is not shown over the pages.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 2, 9, 10, 14, 16, 17 and 18: the Mehr pages, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MorePagesTest {
    // An existing install that already answered the push prompt.
    @get:Rule(order = 0) val host = HostRule { installedWithLocation(it); PushManager.setConsent(it, false) }
    @get:Rule(order = 1) val rule = mainActivityComposeRule()

    private fun open(page: String) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        rule.onNodeWithText("Mehr").performClick()
        rule.onNodeWithText(page).performScrollTo().performClick()
    }

    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()

    /**
     * Counts matching nodes instead of asserting on one, so the condition stays false while the
     * text is absent rather than failing. substring lets part of a longer text match.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only the editable node carrying the label matches, so the same text shown elsewhere is never
     * typed into.
     */
    private fun field(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    @Test
    fun locationFoundConfirmedAndWrongLatitudeRefused() {
        open("Standort")
        field("Ort oder Postleitzahl", "53639")
        tap("Suchen")
        // The search for 53639 has to be answered before the result exists. Tapping the result
        // stores the place at latitude 50.6736.
        waitFor("Königswinter", substring = true)
        tap("Königswinter", substring = true)
        val stores = LegacyStores(rule.activity)
        val chosen = stores.location()
        assertEquals(50.6736, chosen.lat, 1e-4)
        assertTrue(chosen.label.contains("Königswinter"))

        field("Breitengrad", "95")
        field("Längengrad", "7")
        tap("Warnort bestätigen")
        // 95 lies outside -90..90, so the range error appears and the stored place stays the one
        // chosen from the search.
        waitFor("Breitengrad muss eine Zahl zwischen -90 und 90 sein.")
        assertEquals(chosen, stores.location())
    }

    @Test
    fun monitoringSwitchedOnShowsInStatusAndCardOpensItsSettingsPage() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open("Warntöne")
        // The first toggle on the Warntöne page is the switch under test. Robolectric only records
        // the service start it causes, so the recorded intent is run through a controller here.
        rule.onAllNodes(isToggleable())[0].performClick()
        val service = Robolectric.buildService(WeatherMonitorService::class.java, shadowOf(rule.activity.application).nextStartedService)
        service.create().startCommand(0, 1)
        tap("‹ Mehr")
        tap("Status")
        waitFor("Dauerüberwachung aktiv")
        // Destroyed inside the test, because no @After hook owns this controller.
        service.destroy()

        tap("App-Benachrichtigungen")
        val intent = shadowOf(rule.activity).nextStartedActivity
        // The card fires the system's app notification settings for this package rather than
        // opening an in-app page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(rule.activity.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun tonePreviewedStoppedAndSilencedOnLeaving() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created is recorded, so players.last() is the player behind the latest
        // preview and players.size counts the players started.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        val uri = WarningNotifications.toneUri(rule.activity, "violet_extreme") ?: error("tone")
        // Gives the tone's data source a 3000 ms duration and no preparation delay for the shadow
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.activity, uri), ShadowMediaPlayer.MediaInfo(3_000, 0))
        open("Warntöne")
        rule.onAllNodes(hasText("Probehören"))[0].performScrollTo().performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        rule.onAllNodes(hasText("Stopp"))[0].performScrollTo().performClick()
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)

        rule.onAllNodes(hasText("Probehören"))[0].performScrollTo().performClick()
        tap("‹ Mehr")
        rule.waitForIdle()
        assertEquals(2, players.size)
        // A second preview is left playing while leaving the page. Exactly two players and the
        // last one ended show that leaving stops playback without starting another.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }

    @Test
    fun diagnosisZipExportedAndShared() {
        open("Diagnose")
        tap("Diagnose-ZIP exportieren")
        // Export asks the system to create a document. The request is answered with a FileProvider
        // content URI for a cache file, so the written ZIP can be opened afterwards.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The document the user creates: a content URI of the app's FileProvider stands in for it.
        val target = File(rule.activity.cacheDir, "diagnostics-share/export.zip").apply { parentFile?.mkdirs() }
        val document = FileProvider.getUriForFile(rule.activity, "de.jalterix.nowcast.support-files", target)
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
        waitFor("Diagnose-ZIP gespeichert. Es wurde nichts versendet.")
        val names = ZipFile(target).use { zip -> zip.entries().toList().map { it.name } }
        // app.json and settings.json must both be present; other entries are allowed.
        assertTrue(names.containsAll(listOf("app.json", "settings.json")))

        tap("Diagnose-ZIP über WhatsApp teilen")
        waitFor("Übergabe geöffnet", substring = true)
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // Sharing goes through a chooser intent rather than starting a target app directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun updateCheckAsksTheServer() {
        open("App-Update")
        waitFor("Jetzt prüfen")
        val stores = LegacyStores(rule.activity)
        val before = stores.long("v313UpdateCheckedAt", 0)
        // Sleeping 5 ms lets the new check time differ from before even at millisecond resolution.
        Thread.sleep(5)
        tap("Jetzt prüfen")
        // The app's main thread (the tap's recomposition, the check that it starts) runs only
        // while the test waits for the app to be idle.
        rule.waitUntil(30_000) { rule.waitForIdle(); stores.long("v313UpdateCheckedAt", 0) > before }
        // The stub's newest release is this app's own version.
        waitFor("Version ${BuildConfig.VERSION_NAME} ist aktuell")
    }

    @Test
    fun contactStartsMail() {
        open("Kontakt")
        tap("E-Mail an das Service-Team erstellen")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto", intent.data?.scheme)
        // The address is compared with SupportSharing.EMAIL as the URI's scheme-specific part.
        assertEquals(SupportSharing.EMAIL, intent.data?.schemeSpecificPart)
    }

    @Test
    fun windUnitSwitchedAndShown() {
        open("Einstellungen")
        tap("m/s")
        // The m/s button stores the key ms, and the Live tab then shows wind in m/s.
        assertEquals("ms", LegacyStores(rule.activity).settings().windUnit)
        rule.onNodeWithText("Live").performClick()
        waitFor("m/s", substring = true)
    }
}
