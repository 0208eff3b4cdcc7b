/*
 * Drives MainActivity's first-run dialogs along two paths and checks what each path leaves in the
 * stores and on screen. In the manual path, notifications are skipped, the app ends on the Mehr
 * tab's location page and monitoring stays off. In the other path, the location and notifications
 * are used, the app ends on the Warnung tab with monitoring on, and the push prompt follows. The
 * host rule is ordered outside the activity rule, so its location and notification grants are made
 * before MainActivity comes up. Every step goes through click, which matches only clickable nodes
 * inside a dialog.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1 on a fresh install: both ways through FirstRunSetup as MainActivity shows it. */
@RunWith(RobolectricTestRunner::class)
class FirstRunSetupTest {
    @get:Rule(order = 0) val host = HostRule { context ->
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
    @get:Rule(order = 1) val rule = mainActivityComposeRule()

    // Every step is a button of a dialog (the setup, then the push prompt).
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * A getter, so each access builds a new LegacyStores on the current activity and the
     * assertions read whatever the flow has stored by then.
     */
    private val stores get() = LegacyStores(rule.activity)

    @Test
    fun manualChoiceWithoutNotificationsOpensLocationPage() {
        click("WetterWarnung einrichten")
        click("Manuell wählen")
        click("Ohne Benachrichtigungen fortfahren")
        rule.onNodeWithText("Bitte richte jetzt unter Standort einen manuellen Warnort ein. Ohne Warnort werden keine lokalen Warnungen überwacht.").assertExists()
        click("Einrichtung abgeschlossen")
        // The manual path ends on the Mehr tab, whose selectable node is selected, with the
        // location search field visible.
        rule.onNode(hasText("Mehr") and isSelectable()).assertIsSelected()
        rule.onNodeWithText("Ort oder Postleitzahl").assertExists()
        // The decision is stored as MANUAL_LOCATION_PENDING, yet needsFirstRunSetup already
        // reports false and monitoring stays off.
        assertEquals("MANUAL_LOCATION_PENDING", stores.string("v313SetupDecision", ""))
        assertFalse(stores.needsFirstRunSetup())
        assertFalse(stores.settings().monitoring)
    }

    @Test
    fun locationAndNotificationsThenPushPrompt() {
        click("WetterWarnung einrichten")
        click("Standort verwenden")
        // Robolectric's only enabled provider is GPS; the fix is handed to it as the device would.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 50.73; longitude = 7.10; time = System.currentTimeMillis()
        }
        // The fix is simulated only after the location choice has been tapped. The hasLocation and
        // automaticLocation assertions below expect the place taken from it.
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        click("Benachrichtigungen erlauben")
        click("Weiter")
        click("Einrichtung abgeschlossen")
        rule.onNode(hasText("Warnung") and isSelectable()).assertIsSelected()
        assertTrue(stores.hasLocation())
        assertTrue(stores.automaticLocation())
        assertTrue(stores.settings().monitoring)
        assertEquals("COMPLETED", stores.string("v313SetupDecision", ""))
        // Job 12's prompt follows the setup; declining is stored, so it is not asked again.
        rule.onNodeWithText("Push-Benachrichtigungen aktivieren?").assertExists()
        click("Nein")
        rule.onNodeWithText("Push-Benachrichtigungen aktivieren?").assertDoesNotExist()
        assertFalse(PushManager.shouldAskForConsent(rule.activity))
    }
}
