/*
 * Runs the rain feedback and the warning acknowledgements end to end. flowHost sets up an online,
 * installed app with monitoring on, then MainActivity is launched, the push prompt is declined and
 * the answer on the warning card is given. The test polls the stores and the outbox file until the
 * server has accepted the feedback and both acknowledgements are listed as DONE.
 */
package de.jalterix.nowcast

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxFlowTest {
    @get:Rule val compose = emptyComposeRule()

    @After fun quiet() = quiesce()

    /** Job 13: the rain answer on the warning card is queued, sent and its receipt checked; the warning's ACKs go the same way. */
    @Test fun rainAnswerAndAcksAreConfirmed() {
        val app = flowHost()
        val stores = LegacyStores(app)
        val event = "evt-siebengebirge-gewitter"
        ActivityScenario.launch(MainActivity::class.java)
        // Declining the push dialog first leaves the warning card reachable for the clicks below.
        compose.onNode(hasText("Nein") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Unwetterwarnung vor schwerem Gewitter")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Ja") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Rückmeldung", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Rückmeldung vorgemerkt. Den bestätigten Versandstatus findest du unter Diagnose.").assertExists()
        until { stores.string("v302FeedbackStatus", "") == "Rückmeldung angenommen – unbestätigte Beobachtung, keine Warnentscheidung" }
        val owner = stores.credentials().id
        // The ids are built with the same ackId rule from owner, event, 2 and each stage, so they
        // match the keys in the outbox.
        val acks = listOf("VALIDATED", "NOTIFIED").map { WriteContractPolicy.ackId(owner, event, 2, it) }
        until { acks.all { outbox(app)[it] == "DONE" } }
        assertEquals("Letzte Operation vom Server bestätigt", stores.string("v302OutboxStatus", ""))
    }
}
