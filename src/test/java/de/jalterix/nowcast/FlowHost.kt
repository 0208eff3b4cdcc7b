package de.jalterix.nowcast

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The host's part the background flows need beyond AppHost.start(): a phone that is online (a
 * validated network, which WorkManager's CONNECTED constraint asks for) and notifications allowed
 * in the setup, and no earlier test's alert audio running, then an installed app at [lat]/[lon]
 * with monitoring on.
 */
fun flowHost(lat: Double = 50.6736, lon: Double = 7.1925, label: String = "Königswinter"): Application {
    AppHost.start()
    val app = ApplicationProvider.getApplicationContext<Application>()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    AlertAudioController.stop()
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    installedWithLocation(app, lat, lon, label)
    LegacyStores(app).setBool("monitoring", true)
    return app
}

/** Waits up to [seconds] for [condition] while the main looper runs what was posted to it. */
fun until(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Bedingung nicht erreicht" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** Operation ids in the outbox (pending, with their state, and confirmed as "DONE"). */
fun outbox(app: Application): Map<String, String> {
    val file = File(app.filesDir, "v302-write-outbox.json")
    if (!file.isFile) return emptyMap()
    val root = JSONObject(file.readText())
    val pending = root.getJSONArray("pending")
    val done = root.getJSONArray("done")
    return (0 until pending.length()).associate { pending.getJSONObject(it).let { e -> e.getString("id") to e.getString("state") } } +
        (0 until done.length()).associate { done.getString(it) to "DONE" }
}
