package de.jalterix.nowcast

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service behind "Dauerüberwachung": refreshes every [MonitoringTimingPolicy.nextDelay]
 * with origin MONITOR and, in automatic location mode, follows the device location. Timing runs
 * on the main looper; the refresh itself runs on one worker thread.
 */
class WeatherMonitorService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var store: LegacyStores
    private var listener: LocationListener? = null
    private var refreshing = false
    private var foreground = false
    private val tick = Runnable { check() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = LegacyStores(this)
        running = true
        // startForeground comes first, so a start through startForegroundService is always
        // answered, even when the service stops again at once.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
            foreground = true
            store.setString("v302MonitorError", "")
        } catch (e: Exception) {
            store.setString("v302MonitorError", "Vordergrunddienst abgelehnt: ${e.javaClass.simpleName}")
            stop("Android hat den Vordergrunddienst nicht zugelassen")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start (also the one that switches monitoring off) re-checks whether monitoring is
        // still wanted; the first check follows the last attempt's timing.
        if (!foreground) return START_NOT_STICKY
        if (wanted()) {
            followLocation()
            schedule()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        stopFollowing()
        worker.shutdown()
        super.onDestroy()
    }

    /** False once monitoring is off or the location is gone; the service has then stopped itself. */
    private fun wanted(): Boolean {
        val reason = when {
            !store.settings().monitoring -> "Dauerüberwachung ausgeschaltet"
            !store.hasLocation() -> "Kein Warnort gespeichert"
            else -> return true
        }
        stop(reason)
        return false
    }

    private fun stop(reason: String) {
        store.setString("v303MonitorStopReason", reason)
        store.setString("v302MonitorStatus", "Beendet: $reason")
        handler.removeCallbacks(tick)
        stopFollowing()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Plans the next check from the last attempt and records when it is due. */
    private fun schedule() {
        handler.removeCallbacks(tick)
        val now = System.currentTimeMillis()
        val delay = MonitoringTimingPolicy.nextDelay(store.long("v302MonitorAttemptAt", 0), now)
        store.setLong("v302NextMonitorAt", now + delay)
        handler.postDelayed(tick, delay)
    }

    private fun check() {
        if (!wanted()) return
        // A check while the previous refresh still runs is dropped; that refresh plans the next.
        if (refreshing) return
        refreshing = true
        store.setLong("v302MonitorAttemptAt", System.currentTimeMillis())
        store.setString("v302MonitorStatus", "Prüfung läuft")
        worker.execute {
            val result = runCatching {
                val repository = TwwrRepository(this)
                repository.refreshAll(repository.initialState(), supplemental = false, origin = "MONITOR")
            }
            val error = result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName } ?: result.getOrNull()?.lastError
            if (error == null) {
                store.setLong("v303MonitorSuccessAt", System.currentTimeMillis())
                store.setString("v302MonitorStatus", "Letzte Prüfung erfolgreich")
            } else {
                store.setString("v302MonitorStatus", "Letzte Prüfung fehlgeschlagen: $error".take(240))
            }
            handler.post {
                refreshing = false
                if (running) schedule()
            }
        }
    }

    /** In automatic mode, asks for location updates at the policy's interval; otherwise none. */
    private fun followLocation() {
        if (!store.automaticLocation()) {
            stopFollowing()
            store.setString("v302LocationStatus", "Manueller Warnort; keine Standortnachführung")
            return
        }
        if (listener != null) return
        val manager = getSystemService(LocationManager::class.java)
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            store.setString("v302LocationStatus", "Standortberechtigung fehlt; letzter Warnort bleibt")
            return
        }
        // Network first, GPS only when network is off, as for the foreground location.
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            store.setString("v302LocationStatus", "Standortdienst ausgeschaltet; letzter Warnort bleibt")
            return
        }
        val updates = object : LocationListener {
            override fun onLocationChanged(location: Location) = moved(location)
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {
                store.setString("v302LocationStatus", "Standortdienst ausgeschaltet; letzter Warnort bleibt")
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        try {
            manager.requestLocationUpdates(provider, MonitoringTimingPolicy.locationInterval(true), 0f, updates, Looper.getMainLooper())
            listener = updates
            store.setString("v302LocationStatus", "Automatische Nachführung aktiv")
        } catch (e: SecurityException) {
            store.setString("v302LocationStatus", "Standortberechtigung fehlt; letzter Warnort bleibt")
        }
    }

    private fun stopFollowing() {
        listener?.let { current -> runCatching { getSystemService(LocationManager::class.java).removeUpdates(current) } }
        listener = null
    }

    /** Keeps a valid fix that moved far enough from the saved location and refreshes for it. */
    private fun moved(location: Location) {
        if (!MonitoringTimingPolicy.validLocation(System.currentTimeMillis(), location.time, location.latitude, location.longitude)) {
            store.setString("v302LocationStatus", "Standortfix verworfen (zu alt oder ungültig)")
            return
        }
        val saved = store.location()
        val distance = FloatArray(1)
        Location.distanceBetween(saved.lat, saved.lon, location.latitude, location.longitude, distance)
        if (!MonitoringTimingPolicy.movedEnough(distance[0])) {
            store.setString("v302LocationStatus", "Standort unverändert")
            return
        }
        store.saveAutomaticLocation(location)
        store.setString("v302LocationStatus", "Warnort automatisch nachgeführt")
        check()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Dauerüberwachung", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Hinweis, solange die Dauerüberwachung läuft"
                setSound(null, null)
                enableVibration(false)
            }
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Dauerüberwachung aktiv")
            .setContentText("Warnort: ${store.location().label}")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "monitoring"
        private const val NOTIFICATION_ID = 303

        /** True from onCreate until onDestroy. */
        @Volatile var running: Boolean = false

        /**
         * Starts the service while monitoring is on and a location is stored. Otherwise a running
         * service is sent one more start, on which it stops itself with its reason.
         */
        fun fromVisibleApp(context: Context) {
            val store = LegacyStores(context)
            val intent = Intent(context, WeatherMonitorService::class.java)
            if (!store.settings().monitoring || !store.hasLocation()) {
                if (running) runCatching { context.startService(intent) }
                return
            }
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                store.setString("v302MonitorError", "Start abgelehnt: ${e.javaClass.simpleName}")
            }
        }
    }
}
