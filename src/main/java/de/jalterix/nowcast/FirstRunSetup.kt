/*
 * Runs a modal first-run wizard that walks through intro, location, notifications and a closing
 * step, with the current step held in the `step` integer. `step` and `message` are saved across
 * activity recreation, while `busy` and `notificationsReady` are only remembered. Both permission
 * launchers write their results back into this state. `acquireLocation` is shared by the location
 * launcher's callback and the direct button path, and moves the wizard to step 2 only once a
 * location has been stored. The final button records whether a location exists and passes that
 * flag to `onComplete`.
 */
package de.jalterix.nowcast

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

@Composable
fun FirstRunSetup(vm: MainViewModel, onComplete: (Boolean) -> Unit) {
    val context = LocalContext.current
    // 0 = intro, 1 = location, 2 = notifications, 3 = done
    var step by rememberSaveable { mutableStateOf(0) }
    var message by rememberSaveable { mutableStateOf("") }
    // `busy` uses plain `remember`, so it starts again at false after recreation even if a
    // location request is still running.
    var busy by remember { mutableStateOf(false) }
    var notificationsReady by remember {
        // No runtime grant is needed below API 33, so the value starts as true there; on API 33
        // and above it reflects the current `POST_NOTIFICATIONS` grant.
        mutableStateOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.values.any { it }) {
            acquireLocation(context, { busy = it }, { message = it }, vm) { step = it }
        } else {
            // The wizard stays on step 1 after a denial; "Manuell wählen" remains the way forward.
            message = "Standortfreigabe wurde nicht erteilt. Ein Ort kann manuell gewählt werden."
        }
    }
    // `notificationsReady` is set from the result before branching, so a denial also hides the
    // step-2 "next" button.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsReady = granted
        if (granted) {
            vm.stores.setBool("monitoring", true)
            vm.changed()
            message = "Benachrichtigungen und Hintergrundwarnungen sind aktiviert."
        } else {
            message = "Benachrichtigungen bleiben ausgeschaltet und können später im Status geöffnet werden."
        }
    }

    // The empty dismiss handler keeps back presses and outside taps from closing the dialog, so
    // only the step-3 button ends setup.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            when (step) {
                0 -> TextButton(onClick = { step = 1 }) { Text("WetterWarnung einrichten") }
                // `skippedLocation` is read from the stores when the button is pressed. For
                // example, choosing "Manuell wählen" with nothing stored records
                // `MANUAL_LOCATION_PENDING` and calls `onComplete(true)`.
                3 -> TextButton(onClick = {
                    val skippedLocation = !vm.stores.hasLocation()
                    vm.stores.completeFirstRunSetup(if (skippedLocation) "MANUAL_LOCATION_PENDING" else "COMPLETED")
                    vm.changed()
                    onComplete(skippedLocation)
                }) { Text("Einrichtung abgeschlossen") }
                else -> Unit
            }
        },
        dismissButton = when (step) {
            // Only steps 1 and 2 get a back button; steps 0 and 3 pass null, so no dismiss button
            // is shown.
            1 -> { { TextButton(onClick = { step = 0 }, content = lambdaBackTextButtonFirst) } }
            2 -> { { TextButton(onClick = { step = 1 }, content = lambdaBackTextButtonSecond) } }
            else -> null
        },
        title = { Text(when (step) { 0 -> "WetterWarnung einrichten"; 1 -> "Warnort freigeben"; 2 -> "Warnmeldungen erlauben"; else -> "Einrichtung abgeschlossen" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (step) {
                    0 -> Text("Die App benötigt einen bestätigten Warnort. Standort und Benachrichtigungen werden nur nach deiner Auswahl über die Android-Freigaben angefordert.")
                    1 -> {
                        Text("Mit „Standort verwenden“ öffnet Android die Standortfreigabe. Alternativ kannst du anschließend einen Ort oder eine Postleitzahl manuell auswählen.")
                        // If either location permission is already granted, the launcher is
                        // skipped and the location is requested directly.
                        Button(onClick = {
                            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            ) {
                                acquireLocation(context, { busy = it }, { message = it }, vm) { step = it }
                            } else {
                                locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                            }
                        }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = lambdaUseLocationButton)
                        // This skips location entirely, and the message stays visible into step 2
                        // because `message` is shared across steps.
                        OutlinedButton(onClick = { step = 2; message = "Bitte nach der Einrichtung einen Warnort manuell auswählen." }, modifier = Modifier.fillMaxWidth()) { Text("Manuell wählen") }
                        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    2 -> {
                        Text("Für Warnhinweise bei geschlossener App benötigt Android die Benachrichtigungsfreigabe. Die Hintergrundüberwachung wird nur mit deiner Bestätigung aktiviert.")
                        Button(onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsReady) {
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                vm.stores.setBool("monitoring", true)
                                vm.changed()
                                notificationsReady = true
                                message = "Hintergrundwarnungen sind aktiviert."
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("Benachrichtigungen erlauben") }
                        // Monitoring is written as false here, not just left unset, before jumping
                        // to the final step.
                        OutlinedButton(onClick = { vm.stores.setBool("monitoring", false); vm.changed(); step = 3 }, modifier = Modifier.fillMaxWidth()) {
                            Text("Ohne Benachrichtigungen fortfahren")
                        }
                        // The "next" button appears only when notifications are ready and the
                        // stored monitoring flag is true. Both launcher grant paths and the direct
                        // enable path produce this state.
                        if (notificationsReady && vm.stores.bool("monitoring", false)) {
                            TextButton(onClick = { step = 3 }, content = lambdaNextTextButton)
                        }
                    }
                    else -> Text(
                        if (vm.stores.hasLocation()) "Warnort und Freigaben können jederzeit unter Mehr → Status kontrolliert werden."
                        else "Bitte richte jetzt unter Standort einen manuellen Warnort ein. Ohne Warnort werden keine lokalen Warnungen überwacht."
                    )
                }
                // Shown under every step, so the latest status from any earlier action stays
                // visible until replaced.
                if (message.isNotBlank()) Text(message)
            }
        }
    )
}

/**
 * `busy` disables the location button while a request is running. The callback clears it on both
 * success and failure, and advances to step 2 only when a location arrives.
 */
private fun acquireLocation(context: Context, setBusy: (Boolean) -> Unit, setMessage: (String) -> Unit, model: MainViewModel, setStep: (Int) -> Unit) {
    setBusy(true)
    setMessage("Standort wird ermittelt …")
    ForegroundLocation.request(context) { location, error ->
        setBusy(false)
        if (location != null) {
            model.location(location.latitude, location.longitude, "Aktueller Standort", true)
            setMessage("Standort übernommen; automatische Nachführung ist vorbereitet.")
            setStep(2)
        } else {
            // A null error falls back to a generic text, and the step does not change, so the user
            // can retry or choose manually.
            setMessage(error ?: "Standort nicht verfügbar.")
        }
    }
}
