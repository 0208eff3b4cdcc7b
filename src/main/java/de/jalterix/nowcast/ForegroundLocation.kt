/*
 * Asks Android for one location fix and passes either that fix or a German error message to a
 * callback, at most once. request picks the first enabled provider, starts a single update on the
 * main looper and arms a 25-second timeout. Whichever comes first (an accepted fix, the provider
 * being disabled, the timeout or a thrown exception) calls finish. finish removes the listener and
 * invokes the callback.
 */
package de.jalterix.nowcast

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

object ForegroundLocation {
    fun request(context: Context, result: (Location?, String?) -> Unit) {
        val manager = context.getSystemService(LocationManager::class.java)
        val completed = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        lateinit var listener: LocationListener
        fun finish(location: Location?, message: String?) {
            // The first call wins. Later calls, such as the timeout firing after a fix, do
            // nothing.
            if (!completed.compareAndSet(false, true)) return
            try {
                // Errors from removing the listener are swallowed so the callback still runs.
                manager.removeUpdates(listener)
            } catch (_: Throwable) {
            }
            result(location, message)
        }
        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // A fix rejected here is ignored. Because only a single update was requested, the
                // timeout then ends the request with no location.
                if (MonitoringTimingPolicy.validLocation(
                        System.currentTimeMillis(),
                        location.time,
                        location.latitude,
                        location.longitude
                    )
                ) {
                    finish(location, null)
                }
            }

            override fun onProviderEnabled(provider: String) {}

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

            override fun onProviderDisabled(provider: String) {
                finish(null, "Standortdienst wurde deaktiviert.")
            }
        }
        try {
            // The network provider is preferred over GPS. If neither is enabled, the request ends
            // at once and no timeout is armed.
            val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .firstOrNull { manager.isProviderEnabled(it) }
                ?: return finish(null, "Bitte den Standortdienst einschalten.")
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // This timeout is never cancelled. After a result it still runs, but the completed
            // flag makes it a no-op.
            mainHandler.postDelayed({
                finish(null, "Kein Standort innerhalb von 25 Sekunden. Bitte manuell ausw\u00e4hlen.")
            }, 25_000L)
        } catch (e: SecurityException) {
            finish(null, "Standortberechtigung fehlt.")
        } catch (e: Exception) {
            finish(null, "Standort derzeit nicht verf\u00fcgbar.")
        }
    }
}
