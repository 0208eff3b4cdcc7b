package de.jalterix.nowcast

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Starts the host part (stub server, manifest providers) and prepares the install before the
 * activity rule launches MainActivity: use it with a lower order than the compose rule.
 */
class HostRule(private val prepare: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        AppHost.start()
        newProcessViewModels()
        prepare(ApplicationProvider.getApplicationContext())
    }
}

/** An existing install: a confirmed location and finished setup. */
fun installedWithLocation(context: Context, lat: Double = 52.52, lon: Double = 13.405, label: String = "Berlin") {
    LegacyStores(context).saveLocation(lat, lon, label, false)
}

/**
 * A device starts each test's app in a new process; Robolectric keeps statics across tests, and
 * AndroidViewModelFactory's cached instance would hand MainViewModel an earlier test's Application.
 */
fun newProcessViewModels() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
