/*
 * Covers notifications posted outside the UI and the pages their taps open. These are the
 * diagnostic reminder scheduled after the first successful refresh and the notice for a newer
 * recommended release. A required release gets a notice at start that cannot be closed. Each test
 * starts from flowHost, then launches MainActivity from a posted notification's saved content
 * intent or directly. Releases stay published on StubServer only while needed and are withdrawn in
 * finally blocks, so no other test sees them.
 */
package de.jalterix.nowcast

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import de.jalterix.nowcast.stub.StubServer
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderAndUpdateFlowTest {
    private lateinit var app: Application
    private lateinit var stores: LegacyStores

    @get:Rule val compose = emptyComposeRule()

    @Before fun start() { app = flowHost(); stores = LegacyStores(app) }
    @After fun quiet() = quiesce()

    /**
     * Shadow of the notification manager, used to read posted notifications by their id.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Job 15: the first validated connection schedules the reminder; past its due time the worker posts it; its tap opens Diagnose. */
    @Test fun reminderFollowsTheFirstConnection() {
        // A full refresh records the first connection time, and the reminder is due exactly 72
        // hours after it.
        TwwrRepository(app).let { it.refreshAll(it.initialState(), supplemental = false) }
        val first = stores.long(QaDiagnosticReminder.FIRST_CONNECTED_AT, 0L)
        val hours72 = 72L * 3600_000L
        assertEquals(first + hours72, stores.long(QaDiagnosticReminder.REMINDER_DUE_AT, 0L))
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("twwr-v310-qa-diagnostic-reminder").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // 72 h is 259 200 000 ms. The delay may fall up to 60 000 ms short of that, allowing for
        // time passing between recording the connection and scheduling.
        assertTrue(scheduled.initialDelayMillis in hours72 - 60_000L..hours72)
        // 72 hours later: the due time lies behind.
        stores.setLong(QaDiagnosticReminder.REMINDER_DUE_AT, System.currentTimeMillis() - 1)
        // The worker is built and run directly, so it does not wait for the scheduled delay. The
        // overdue REMINDER_DUE_AT set above is what makes it post.
        runBlocking { TestListenableWorkerBuilder<QaDiagnosticReminderWorker>(app).build().doWork() }
        val posted = notifications().getNotification(31072)
        assertEquals("72-Stunden-App-Test abgeschlossen", posted.extras.getString(Notification.EXTRA_TITLE))
        // Launching with the content intent's saved intent reproduces the notification tap.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.onNode(hasText("Mehr") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Diagnose-ZIP exportieren").assertExists()
    }

    /** Job 16: a newer release at the server is notified; the notification opens Mehr → App-Update. */
    @Test fun newerVersionIsNotifiedAndOpensAppUpdate() {
        StubServer.publish("release-3.1.7.0")
        // withdraw runs in finally, so the release is removed even if the assertion fails.
        try { assertEquals(AppUpdateKind.RECOMMENDED, AppUpdateManager.check(app, force = true).kind) } finally { StubServer.withdraw("release-3.1.7.0") }
        val posted = notifications().getNotification(313)
        assertEquals("Version 3.1.7.0 verfügbar", posted.extras.getString(Notification.EXTRA_TEXT))
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.onNode(hasText("Mehr") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Version 3.1.7.0 ist verfügbar").assertExists()
    }

    /** A required version: the notice at start has no way to close it while its download link exists. */
    @Test fun requiredVersionNoticeStays() {
        StubServer.publish("release-3.2.0")
        try {
            ActivityScenario.launch(MainActivity::class.java)
            compose.onNode(hasText("Nein") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Update erforderlich")).fetchSemanticsNodes().isNotEmpty() }
        } finally { StubServer.withdraw("release-3.2.0") }
        compose.onNodeWithText("Download/Installation starten").assertIsEnabled()
        compose.onNodeWithText("Schließen").assertDoesNotExist()
        // Back does not dismiss the notice: it is still shown after pressBack.
        Espresso.pressBack()
        compose.onNodeWithText("Update erforderlich").assertExists()
    }
}
