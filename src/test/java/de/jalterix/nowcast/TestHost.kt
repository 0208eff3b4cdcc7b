package de.jalterix.nowcast

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * Starts the host part (stub server, manifest providers) and prepares the install before the
 * activity rule launches MainActivity: use it with a lower order than the compose rule. After the
 * test (and the activity) it waits for the app's background work, see [quiesce].
 */
class HostRule(private val prepare: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        AppHost.start()
        prepare(ApplicationProvider.getApplicationContext())
    }

    override fun after() = quiesce()
}

/**
 * Ends a test only when no other thread runs the app's code any more. Robolectric clears
 * SharedPreferences' write queue after each test, where a device keeps the process: a commit still
 * queued then waits forever, holding the app's locks (the refresh lock among them), and every later
 * test's refresh hangs. The WorkManager that this test's app started has its work cancelled so that
 * none starts after the wait; then, as at the end of a process, its threads stop and its database
 * closes, so that none of it runs into the next test beside that test's own WorkManager.
 */
fun quiesce() {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val work = WorkManagerImpl.getInstance()?.takeIf { it.applicationContext == app }
    val end = System.currentTimeMillis() + 60_000
    fun busy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread != Thread.currentThread() && stack.any { it.className.startsWith("de.jalterix.nowcast.") && !it.className.startsWith("de.jalterix.nowcast.stub.") }
    }
    do {
        runCatching { work?.cancelAllWork()?.result?.get(10, TimeUnit.SECONDS) }
        var quiet = true
        while (busy() && System.currentTimeMillis() < end) { quiet = false; Thread.sleep(20) }
    } while (!quiet && System.currentTimeMillis() < end)
    if (work == null) return
    while (work.workTaskExecutor.serialTaskExecutor.hasPendingTasks() && System.currentTimeMillis() < end) Thread.sleep(20)
    val threads = listOf(work.configuration.executor, work.configuration.taskExecutor).filterIsInstance<ExecutorService>()
    threads.forEach { it.shutdown() }
    threads.forEach { it.awaitTermination(10, TimeUnit.SECONDS) }
    work.workDatabase.close()
}

/** An existing install: a confirmed location and finished setup. */
fun installedWithLocation(context: Context, lat: Double = 52.52, lon: Double = 13.405, label: String = "Berlin") {
    LegacyStores(context).saveLocation(lat, lon, label, false)
}
