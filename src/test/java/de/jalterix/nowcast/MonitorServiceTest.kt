/*
 * Exercises WeatherMonitorService along the path the app uses. MainViewModel or fromVisibleApp
 * start it, deliver takes the start intent Robolectric recorded and runs it through a service
 * controller, and run advances the main looper and waits for the refresh thread to finish. Results
 * are read back through one LegacyStores on the application context: timestamps, status texts,
 * stop reason and location. The controller is kept in service, so a second intent reaches the same
 * instance and the @After hook destroys it. A test that destroys it itself must set the field back
 * to null.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 11: the foreground service started from the app (MainViewModel → fromVisibleApp), as Android would run it. */
@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    @get:Rule val host = HostRule { installedWithLocation(it) }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stores = LegacyStores(app)
    private var service: ServiceController<WeatherMonitorService>? = null

    @After fun end() { service?.destroy() }

    /** Android's part: the intent the app started reaches the service. */
    private fun deliver(): WeatherMonitorService {
        val intent: Intent = shadowOf(app).nextStartedService
        assertEquals(WeatherMonitorService::class.java.name, intent.component?.className)
        // The first delivery builds and creates the service. Later deliveries reuse that
        // controller, so a stop request reaches the running instance instead of a new one.
        val controller = service ?: Robolectric.buildService(WeatherMonitorService::class.java, intent).create().also { service = it }
        return controller.get().apply { onStartCommand(intent, 0, 1) }
    }

    /** Lets the main looper run for [time] and waits for the refresh thread's result. */
    private fun run(time: Duration, key: String = "v302MonitorStatus") {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        val end = System.currentTimeMillis() + 30_000
        // A status starting with Prüfung marks a refresh still in progress, and the wait gives up
        // after 30 seconds. For example, Letzte Prüfung erfolgreich does not start with Prüfung,
        // so it ends the wait. The final idle runs what the thread posted back to the main looper.
        while (stores.string(key, "").startsWith("Prüfung") && System.currentTimeMillis() < end) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun monitoringOnStartsTimedRefreshesAndOffStopsIt() {
        stores.setBool("monitoring", true)
        val vm = MainViewModel(app)
        vm.changed()
        val started = deliver()
        assertTrue(WeatherMonitorService.running)
        assertEquals("monitoring", shadowOf(started).lastForegroundNotification.channelId)
        assertTrue(stores.long("v302NextMonitorAt", 0) > 0)

        // Five minutes of looper time let the first timed refresh fire. Afterwards the success
        // time must not be earlier than the attempt, and the next run must be scheduled after the
        // attempt.
        run(Duration.ofMinutes(5))
        assertTrue(stores.long("v302MonitorAttemptAt", 0) > 0)
        assertTrue(stores.long("v303MonitorSuccessAt", 0) >= stores.long("v302MonitorAttemptAt", 0))
        assertEquals("Letzte Prüfung erfolgreich", stores.string("v302MonitorStatus", ""))
        assertEquals("OPERATIONAL", stores.connection().state)
        assertTrue(stores.long("v302NextMonitorAt", 0) > stores.long("v302MonitorAttemptAt", 0))

        stores.setBool("monitoring", false)
        vm.changed()
        val stopping = deliver()
        assertTrue(shadowOf(stopping).isStoppedBySelf)
        assertEquals("Dauerüberwachung ausgeschaltet", stores.string("v303MonitorStopReason", ""))
        // Destroyed here and the field cleared, so the @After hook does not destroy it again.
        // running is checked only after the destroy, not after stopSelf alone.
        service?.destroy(); service = null
        assertFalse(WeatherMonitorService.running)
    }

    @Test
    fun automaticLocationMovesOnlyForFarFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        stores.setBool("monitoring", true)
        // The stored place 52.52/13.405 is the reference from which the simulated fixes below are
        // measured.
        MainViewModel(app).location(52.52, 13.405, "Aktueller Standort", automatic = true)
        deliver()
        run(Duration.ofSeconds(2))
        fun fix(northMetres: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
            // One degree of latitude is taken as 111195 m. fix(500.0) lands at 52.52 + 500/111195
            // ≈ 52.5245, and fix(2000.0) lands at ≈ 52.538.
            latitude = 52.52 + northMetres / 111_195.0; longitude = 13.405; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

        shadowOf(manager).simulateLocation(fix(500.0))
        run(Duration.ofMillis(10))
        // A 500 m move leaves the stored latitude at exactly 52.52 and the status at Standort
        // unverändert, so this distance is not far enough to move the place.
        assertEquals(52.52, stores.location().lat, 1e-9)
        assertEquals("Standort unverändert", stores.string("v302LocationStatus", ""))

        // Fixes come at the requested interval.
        run(Duration.ofMillis(MonitoringTimingPolicy.locationInterval(true)))
        // 2 km north is far enough: the stored latitude becomes about 52.538, checked to 1e-3, and
        // a monitor attempt is recorded.
        shadowOf(manager).simulateLocation(fix(2_000.0))
        run(Duration.ofMillis(10))
        assertEquals(52.538, stores.location().lat, 1e-3)
        assertTrue(stores.long("v302MonitorAttemptAt", 0) > 0)
    }

    @Test
    fun refusedForegroundStartIsRecorded() {
        stores.setBool("monitoring", true)
        WeatherMonitorService.fromVisibleApp(app)
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(WeatherMonitorService::class.java, intent).also { service = it }
        // startForeground is made to throw, so create and startCommand run the service's handling
        // of a refused foreground start. The exception's class name must land in v302MonitorError
        // and the service must stop itself.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("refused"))
        controller.create().startCommand(0, 1)
        assertTrue(stores.string("v302MonitorError", "").contains("IllegalStateException"))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
