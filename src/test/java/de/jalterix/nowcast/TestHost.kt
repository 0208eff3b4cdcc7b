package de.jalterix.nowcast

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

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
 * closes, so that none of it runs into the next test beside that test's own WorkManager. Work
 * still queued on the main looper runs too: Robolectric drops it after the test, and Compose's UI
 * dispatcher, whose queued message was dropped, would never post again.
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
    shadowOf(Looper.getMainLooper()).idle()
    if (work == null) return
    while (work.workTaskExecutor.serialTaskExecutor.hasPendingTasks() && System.currentTimeMillis() < end) Thread.sleep(20)
    val threads = listOf(work.configuration.executor, work.configuration.taskExecutor).filterIsInstance<ExecutorService>()
    threads.forEach { it.shutdown() }
    threads.forEach { it.awaitTermination(10, TimeUnit.SECONDS) }
    work.workDatabase.close()
}

/**
 * The compose rules of the tests and the start. By default the rule runs the composition's effects
 * unconfined: an effect that resumes after withContext(Dispatchers.IO) (a radar tile, a search)
 * then goes on with the recomposer and the test's frame, measure and layout included, on that IO
 * thread while the main thread lays out. Here the effects are queued instead and run on the main
 * thread, as a phone runs them on its main looper: whenever the test waits for the app to be idle
 * (Espresso polls its idling resources on the main thread) and when the test clock advances.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityComposeRule() = createAndroidComposeRule<MainActivity>(mainThreadEffects())

@OptIn(ExperimentalTestApi::class)
fun emptyComposeRule() = createEmptyComposeRule(mainThreadEffects())

private class QueuedEffects(private val dispatcher: TestDispatcher) : IdlingResource {
    override fun getName() = "composition effects"
    override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
}

/** A new dispatcher for each test's rule; the previous test's is let go. */
private fun mainThreadEffects() = StandardTestDispatcher().also { dispatcher ->
    IdlingRegistry.getInstance().run {
        unregister(*resources.filterIsInstance<QueuedEffects>().toTypedArray())
        register(QueuedEffects(dispatcher))
    }
}

/** An existing install: a confirmed location and finished setup. */
fun installedWithLocation(context: Context, lat: Double = 52.52, lon: Double = 13.405, label: String = "Berlin") {
    LegacyStores(context).saveLocation(lat, lon, label, false)
}
