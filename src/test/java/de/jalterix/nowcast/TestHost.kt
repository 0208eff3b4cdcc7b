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
        prepare(ApplicationProvider.getApplicationContext())
    }
}

/** An existing install: a confirmed location and finished setup. */
fun installedWithLocation(context: Context, lat: Double = 52.52, lon: Double = 13.405, label: String = "Berlin") {
    LegacyStores(context).saveLocation(lat, lon, label, false)
}
