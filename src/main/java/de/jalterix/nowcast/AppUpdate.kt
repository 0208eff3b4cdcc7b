/*
 * Shows the app's update status in two composables. Each gets an AppUpdateStatus from
 * AppUpdateManager.check on the IO dispatcher and passes it to AppUpdateManager.openDownload when
 * the user starts the download. AppUpdatePanel is a card that starts from the cached status,
 * checks on its first composition and checks again on each button press. AutomaticAppUpdateNotice
 * checks once without forcing and opens a dialog only when an update is available. A mandatory
 * update that has a download link leaves that dialog with no way to dismiss it.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AppUpdatePanel(forceInitially: Boolean = false) {
    val context = LocalContext.current
    // The cached status gives the card something to show before the first check returns.
    var state by remember { mutableStateOf(AppUpdateManager.cached(context)) }
    var checking by remember { mutableStateOf(false) }
    // This counter is the LaunchedEffect key, so each increment cancels any running effect and
    // starts a new check.
    var request by remember { mutableIntStateOf(0) }

    // The first run has request 0, so that check is forced only if forceInitially is true. Every
    // later run comes from a button press, has request above 0 and is always forced.
    LaunchedEffect(request) {
        // While checking is true, the button is disabled, so presses cannot stack up restarts
        // during a check.
        checking = true
        state = withContext(Dispatchers.IO) {
            AppUpdateManager.check(context, force = forceInitially || request > 0)
        }
        checking = false
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("App-Update", style = MaterialTheme.typography.titleMedium)
            // Order decides the text: an error beats mandatory, and mandatory beats plain
            // availability. A checkedAt of 0 means no check has finished yet. For example, a
            // status with lastError set and available true shows only the failure text.
            Text(
                when {
                    state.lastError != null -> "Prüfung fehlgeschlagen: ${state.lastError}"
                    state.mandatory -> "Pflichtupdate auf ${state.recommendedVersion}"
                    state.available -> "Version ${state.recommendedVersion} ist verfügbar"
                    state.checkedAt > 0 -> "Version ${state.installedVersion} ist aktuell"
                    else -> "Noch nicht online geprüft"
                },
            )
            if (state.message.isNotBlank()) Text(state.message, style = MaterialTheme.typography.bodySmall)
            // This line explains why the download button below is disabled: it stays off while
            // downloadUrl is null.
            if (state.available && state.downloadUrl == null) {
                Text(
                    "Der Server hat noch keinen geprüften APK-Link freigegeben.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { request++ },
                    enabled = !checking,
                ) { Text(if (checking) "Prüfung läuft …" else "Jetzt prüfen") }
                if (state.available) {
                    Button(
                        onClick = { AppUpdateManager.openDownload(context, state) },
                        enabled = state.downloadUrl != null,
                    ) { Text("Download/Installation starten") }
                }
            }
        }
    }
}

@Composable
fun AutomaticAppUpdateNotice(enabled: Boolean = true) {
    if (!enabled) return
    val context = LocalContext.current
    var status by remember { mutableStateOf<AppUpdateStatus?>(null) }
    var visible by remember { mutableStateOf(false) }
    // Because the key is Unit, this check runs once each time the notice enters composition, and
    // it is never forced.
    LaunchedEffect(Unit) {
        status = withContext(Dispatchers.IO) { AppUpdateManager.check(context, force = false) }
        visible = status?.available == true
    }
    // Nothing is drawn until the check has returned a status.
    val current = status ?: return
    if (!visible || !current.available) return
    // Back presses, outside taps and the dismiss button close the dialog unless the update is
    // mandatory and has a download link. A mandatory update without a link can still be closed,
    // because its download button is disabled.
    AlertDialog(
        onDismissRequest = { if (!current.mandatory || current.downloadUrl == null) visible = false },
        confirmButton = {
            TextButton(
                onClick = { AppUpdateManager.openDownload(context, current) },
                enabled = current.downloadUrl != null,
            ) { Text("Download/Installation starten") }
        },
        dismissButton = if (current.mandatory && current.downloadUrl != null) null else ({
            // This button only hides the dialog. The status stays as it is, so nothing is checked
            // again until the notice is composed anew.
            TextButton(onClick = { visible = false }) {
                Text(if (current.mandatory) "Schließen" else "Später")
            }
        }),
        title = { Text(if (current.mandatory) "Update erforderlich" else "Update verfügbar") },
        text = {
            Text(
                "Version ${current.recommendedVersion}\n\n${current.message}" +
                    if (current.downloadUrl == null) "\n\nDer Download ist auf dem Server noch nicht freigegeben." else "",
            )
        },
    )
}
