/*
 * Launches MainActivity in Compose under Robolectric against the stub server, on an install that
 * HostRule prepares before launch. The rule order is needed: HostRule (order 0) starts the stub
 * and writes the place and units before the compose rule (order 1) starts the activity, and
 * quiesces after it. Every test first declines the push prompt, then reaches a tab by its text and
 * polls with waitFor, since server data arrives from background work. A test that changes the
 * stub's feed undoes the change in finally.
 */
package de.jalterix.nowcast

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import de.jalterix.nowcast.stub.StubServer
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An existing install (stored location, finished setup): the tabs and what each shows from the server. */
@RunWith(RobolectricTestRunner::class)
class WetterWarnungAppTest {
    /**
     * Runs in before, after AppHost.start, so these stored values are what MainActivity reads on
     * its first start.
     */
    @get:Rule(order = 0) val host = HostRule { context ->
        // Königswinter lies inside the stub's Siebengebirge thunderstorm; Live shows °F and m/s.
        installedWithLocation(context, 50.6736, 7.1925, "Königswinter")
        LegacyStores(context).setString("v3TemperatureUnit", "F")
        LegacyStores(context).setString("v3WindUnit", "ms")
    }
    @get:Rule(order = 1) val rule = mainActivityComposeRule()

    /**
     * The node must be selectable as well as match the text, so plain text with the same words is
     * not taken for the tab.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /** An existing install has no push decision yet: the prompt comes first. */
    private fun declinePush() =
        rule.onNode(hasText("Nein") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun existingInstallShowsTabsWithoutSetup() {
        // An install with a stored place skips the setup screen.
        rule.onNodeWithText("WetterWarnung einrichten").assertDoesNotExist()
        declinePush()
        listOf("Warnung", "Live", "Radar", "Vorhersage", "Mehr").forEach { tab(it).assertExists() }
        tab("Warnung").assertIsSelected()
        rule.onNodeWithText("Königswinter").assertExists()
    }

    /**
     * waitUntil polls for up to 30 s and throws on timeout; waitFor(text) matches substrings.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    @Test
    fun warningsOfTheServerShownAndRefreshed() {
        declinePush()
        val title = "Unwetterwarnung vor schwerem Gewitter"
        waitFor(title)
        listOf("Unwetterwarnung", "⛈ Gewitter", "⛈ Hagel", "⚑ Starke Böen", "Quelle: Deutscher Wetterdienst", "Warnstand: Aktuell verfügbar")
            .forEach { rule.onNode(hasText(it)).assertExists() }
        // Once the server has confirmed the warnings, the saved-state notice must be gone.
        rule.onNodeWithText("Gespeicherter Stand – vom Server noch nicht neu bestätigt").assertDoesNotExist()
        // Job 13's start: the card's rain question queues the answer.
        rule.onNode(hasText("Ja") and hasClickAction()).performScrollTo().performClick()
        waitFor("Rückmeldung vorgemerkt.")
        // The source closes the event; the refresh icon brings the all-clear.
        StubServer.publish("siebengebirge-entwarnung")
        // The stub runs once per JVM, so withdrawing in finally keeps the all-clear out of later
        // tests even when the wait fails.
        try {
            rule.onNodeWithContentDescription("Aktualisieren").performClick()
            waitFor("Derzeit keine Warnungen für den Warnort.")
        } finally {
            StubServer.withdraw("siebengebirge-entwarnung")
        }
        rule.onNodeWithText(title).assertDoesNotExist()
    }

    @Test
    fun liveValuesInTheStoredUnits() {
        declinePush()
        tab("Live").performClick()
        // Bonn-Roleber: 18.6 °C; wind from Köln/Bonn: 24 and 58 km/h.
        waitFor("Temperatur: 65,5 °F")
        rule.onNodeWithText("Wind: 6,7 m/s · Böen: 16,1 m/s").assertExists()
        rule.onNodeWithText("Bonn-Roleber", substring = true).assertExists()
        rule.onNodeWithText("Windstation: Köln/Bonn", substring = true).assertExists()
        rule.onNodeWithText("Stand: Aktuell verfügbar · gemessen vor ", substring = true).assertExists()
    }

    @Test
    fun radarTilesLoadedAndALayerSwitchedOff() {
        declinePush()
        tab("Radar").performClick()
        // Tiles outside the radar's coverage come back empty (204); those inside are signed and decoded.
        val loaded = Regex("Niederschlag: [1-9]\\d* von \\d+ Kacheln geladen")
        waitFor(SemanticsMatcher("precipitation tiles loaded") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { loaded.matches(it.text) }
        })
        // Tapping the selectable chip switches the layer off: its status line disappears and the
        // stored settings drop it.
        rule.onNode(hasText("Niederschlag") and isSelectable()).performClick()
        rule.onNodeWithText("Niederschlag: ", substring = true).assertDoesNotExist()
        assertFalse("PRECIPITATION" in LegacyStores(rule.activity).settings().enabledLayers)
    }

    @Test
    fun forecastRowsWithSymbols() {
        declinePush()
        tab("Vorhersage").performClick()
        waitFor("☁ Bedeckt")
        listOf("🌧 Regen", "⛈ Gewitter", "Modell: dwd_icon_d2", "Modell: Deutscher Wetterdienst (ICON)")
            .forEach { rule.onAllNodes(hasText(it, substring = true)).onFirst().assertExists() }
    }

    @Test
    fun routeOfANewIntentOpensItsMehrPage() {
        declinePush()
        // Android hands a launch of the running activity to onNewIntent (the update notification's tap).
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(rule.activity, Intent(rule.activity.intent).putExtra("openAppUpdate", true))
        tab("Mehr").assertIsSelected()
        waitFor("Jetzt prüfen")
    }
}
