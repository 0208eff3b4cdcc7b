package de.jalterix.nowcast

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An existing install (stored location, finished setup): the tabs and what each shows from the server. */
@RunWith(RobolectricTestRunner::class)
class WetterWarnungAppTest {
    @get:Rule(order = 0) val host = HostRule { context ->
        newProcessViewModels()
        installedWithLocation(context, 50.6736, 7.1925, "Königswinter")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /** An existing install has no push decision yet: the prompt comes first. */
    private fun declinePush() =
        rule.onNode(hasText("Nein") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun existingInstallShowsTabsWithoutSetup() {
        rule.onNodeWithText("WetterWarnung einrichten").assertDoesNotExist()
        declinePush()
        listOf("Warnung", "Live", "Radar", "Vorhersage", "Mehr").forEach { tab(it).assertExists() }
        tab("Warnung").assertIsSelected()
        rule.onNodeWithText("Königswinter").assertExists()
    }

    @Test
    fun routeOfANewIntentOpensItsMehrPage() {
        declinePush()
        // Android hands a launch of the running activity to onNewIntent (the update notification's tap).
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(rule.activity, Intent(rule.activity.intent).putExtra("openAppUpdate", true))
        tab("Mehr").assertIsSelected()
    }
}
