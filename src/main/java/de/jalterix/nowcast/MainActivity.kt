package de.jalterix.nowcast

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

/** Haupt-Activity der Android-App. Inhalt ist [WetterWarnungApp]. */
class MainActivity : ComponentActivity() {
    /** Route, die beim Start oder bei einem neuen Intent geöffnet werden soll; leer für die Startansicht. */
    private val openRoute = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First-run state is prepared before the consent restore and the content, which run
        // afterwards.
        LegacyStores(this).initializeFirstRunState()
        // Gespeichertes Push-Einverständnis wiederherstellen.
        PushManager.restoreConsent(this)
        // Benachrichtigungskanäle beim Start anlegen.
        WarningNotifications.ensureChannels(this)
        // The route is set before setContent so the first composition already opens it.
        openRoute.value = routeFromIntent(intent)
        // `enableEdgeToEdge()` vor `setContent`.
        enableEdgeToEdge()
        setContent { WetterWarnungApp(openRoute = openRoute.value) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        // Writing the state recomposes the running UI with the new route, with no second
        // setContent.
        openRoute.value = routeFromIntent(intent)
    }

    /** Leitet die zu öffnende Route aus den Intent-Extras ab: Diagnose, App-Update oder leer. */
    private fun routeFromIntent(intent: Intent?): String {
        // The diagnosis extra is checked first, so it wins when both extras are set.
        if (intent?.getBooleanExtra("de.jalterix.nowcast.OPEN_QA_DIAGNOSIS", false) == true) {
            return "Diagnose"
        }
        if (intent?.getBooleanExtra("openAppUpdate", false) == true) {
            return "App-Update"
        }
        return ""
    }
}
