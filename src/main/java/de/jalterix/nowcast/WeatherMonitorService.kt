package de.jalterix.nowcast

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the real service (issue 5).
class WeatherMonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var running: Boolean = false
        fun fromVisibleApp(context: Context) {}
    }
}
