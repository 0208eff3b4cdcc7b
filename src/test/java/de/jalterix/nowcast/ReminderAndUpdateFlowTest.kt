package de.jalterix.nowcast

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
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

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() { app = flowHost(); stores = LegacyStores(app) }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Job 15: the first validated connection schedules the reminder; past its due time the worker posts it; its tap opens Diagnose. */
    @Test fun reminderFollowsTheFirstConnection() {
        TwwrRepository(app).let { it.refreshAll(it.initialState(), supplemental = false) }
        val first = stores.long(QaDiagnosticReminder.FIRST_CONNECTED_AT, 0L)
        val hours72 = 72L * 3600_000L
        assertEquals(first + hours72, stores.long(QaDiagnosticReminder.REMINDER_DUE_AT, 0L))
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("twwr-v310-qa-diagnostic-reminder").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertTrue(scheduled.initialDelayMillis in hours72 - 60_000L..hours72)
        // 72 hours later: the due time lies behind.
        stores.setLong(QaDiagnosticReminder.REMINDER_DUE_AT, System.currentTimeMillis() - 1)
        runBlocking { TestListenableWorkerBuilder<QaDiagnosticReminderWorker>(app).build().doWork() }
        val posted = notifications().getNotification(31072)
        assertEquals("72-Stunden-App-Test abgeschlossen", posted.extras.getString(Notification.EXTRA_TITLE))
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent)
        compose.onNode(hasText("Mehr") and isSelectable()).assertIsSelected()
        compose.onNodeWithText("Diagnose-ZIP exportieren").assertExists()
    }
}
