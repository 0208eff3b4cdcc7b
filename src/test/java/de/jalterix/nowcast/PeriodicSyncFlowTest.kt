/*
 * Checks that monitoring, switched on by flowHost, leads to a periodic WorkManager refresh that
 * reaches the server, and that switching it off through MainViewModel cancels that work. The sync
 * trace is polled until a WORKMANAGER row exists, and the last such row must report OPERATIONAL
 * and FRESH.
 */
package de.jalterix.nowcast

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeriodicSyncFlowTest {
    @After fun quiet() = quiesce()

    /** Job 11, periodic part: monitoring on schedules the periodic refresh, which runs against the server; off cancels it. */
    @Test fun monitoringSchedulesAndCancelsThePeriodicRefresh() {
        val app = flowHost()
        val vm = MainViewModel(app)
        val work = WorkManager.getInstance(app)
        // single fails if the unique name holds no work or more than one entry.
        fun periodic() = work.getWorkInfosForUniqueWork("twwr-v302-periodic").get().single()
        until { (0 until SyncTrace.read(app).length()).any { SyncTrace.read(app).getJSONObject(it).getString("origin") == "WORKMANAGER" } }
        val run = SyncTrace.read(app).let { rows -> (0 until rows.length()).map(rows::getJSONObject).last { it.getString("origin") == "WORKMANAGER" } }
        assertEquals("OPERATIONAL" to "FRESH", run.getString("state") to run.getString("freshness"))
        until { periodic().state == WorkInfo.State.ENQUEUED }
        LegacyStores(app).setBool("monitoring", false)
        vm.changed()
        until { periodic().state == WorkInfo.State.CANCELLED }
    }
}
