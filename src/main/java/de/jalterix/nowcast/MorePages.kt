/*
 * Builds the "Mehr" tab. A page key chosen by the caller shows either a card list of sub-pages or
 * one sub-page. All navigation goes through onPage, so the caller owns which page is open. Pages
 * that edit settings write through vm.stores and then call vm.changed(). TonesPage and
 * DiagnosisPage read state.settingsRevision so they recompose after such writes. Sliders keep a
 * local value while dragging and store it only on release. The activity-result launchers
 * (permissions, ringtone picker, document creation) are registered during composition, and their
 * callbacks carry each flow on after the user answers.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The tab "Mehr": [page] "" lists the pages; otherwise one of "Status", "Standort", "Warntöne",
 * "Einstellungen", "Diagnose", "App-Update", "Kontakt". [onPage] switches the page ("" back to the list).
 */
@Composable
fun MorePages(vm: MainViewModel, state: AppUiState, page: String, onPage: (String) -> Unit) {
    // The main screen's column scrolls; the pages only stack their parts.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty key is the list view; every other key is treated as an open page.
        if (page.isEmpty()) {
            // These names double as page keys and must match the branches of the when below; a key
            // without a branch shows only the back button and its title.
            listOf("Status", "Standort", "Warntöne", "Einstellungen", "Diagnose", "App-Update", "Kontakt").forEach { name ->
                Card(onClick = { onPage(name) }, modifier = Modifier.fillMaxWidth()) {
                    Text(name, Modifier.padding(14.dp), style = MaterialTheme.typography.titleSmall)
                }
            }
            // Returning here keeps the back button and page title out of the list view.
            return@Column
        }
        // Sending "" to onPage takes the user back to the list.
        OutlinedButton(onClick = { onPage("") }, content = ComposableSingletonsMainActivity.moreButton)
        // AppUpdatePanel carries its own heading.
        if (page != "App-Update") Text(page, style = MaterialTheme.typography.titleLarge)
        // There is no else branch, so an unknown key renders nothing below the heading.
        when (page) {
            "Status" -> StatusPage(vm, state, onPage)
            "Standort" -> LocationPage(vm, state)
            "Warntöne" -> TonesPage(vm, state)
            "Einstellungen" -> SettingsPage(vm, state)
            "Diagnose" -> DiagnosisPage(vm, state)
            "App-Update" -> AppUpdatePanel()
            "Kontakt" -> SupportContact()
        }
    }
}

/**
 * Collects connection, push, server and Android status in one page; the Android section's
 * shortcuts switch to other pages through onPage.
 */
@Composable
private fun StatusPage(vm: MainViewModel, state: AppUiState, onPage: (String) -> Unit) {
    val context = LocalContext.current
    MonitoringStatus(vm)
    val connection = state.connection
    // lastSuccessAt is epoch milliseconds, and 0 or less counts as never. Any other value becomes
    // an ISO instant string before UserPresentation.time formats it. The if/else is the whole
    // right operand of the final "+".
    Text(
        "Serververbindung: ${connection.detail}\nLetzter erfolgreicher Abruf: " +
            if (connection.lastSuccessAt > 0) UserPresentation.time(Instant.ofEpochMilli(connection.lastSuccessAt).toString()) else "Noch keiner",
        style = MaterialTheme.typography.bodySmall,
    )
    Text("Push-Status: ${PushManager.status(context)}", style = MaterialTheme.typography.bodySmall)
    Text("Server", style = MaterialTheme.typography.titleMedium)
    val system = state.system
    // system stays null until the server status has been fetched.
    if (system == null) {
        Text("Serverstatus noch nicht geladen.", style = MaterialTheme.typography.bodySmall)
    } else {
        Text(
            "Gesamt: ${UserPresentation.state(system.overall)}\n" +
                "Warnungen: ${UserPresentation.state(system.warning)}\n" +
                "Veröffentlichung: ${UserPresentation.state(system.publication)}\n" +
                "Karten: ${UserPresentation.state(system.maps)}\n" +
                "Zellzugbahnen: ${UserPresentation.state(system.tracking)}\n" +
                "Server ${system.softwareVersion} · Vertrag ${system.contractVersion} · Schema ${system.schemaVersion}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Comparing with false, and with true below, keeps a null (unknown) flag from showing a
        // warning.
        if (system.schemaSupportedByApp == false) Text("Das Server-Schema wird von dieser App nicht unterstützt.", color = MaterialTheme.colorScheme.error)
        if (system.weatherWarningsMayBeIncomplete == true) Text("Der Server meldet, dass Wetterwarnungen unvollständig sein können.", color = MaterialTheme.colorScheme.error)
        if (system.unavailableMapLayers.isNotEmpty()) {
            Text("Nicht verfügbare Kartenebenen: " + system.unavailableMapLayers.joinToString { UserPresentation.layer(it) }, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The heading stays outside the null check, so the Android section shows even before the
    // server status arrives.
    Text("Android-System", style = MaterialTheme.typography.titleMedium)
    SystemStatusScreen(openNotifications = { onPage("Warntöne") }, openLocation = { onPage("Standort") })
}

/**
 * Sets the warning location by text search, device location or typed coordinates, and manages
 * favourites. All of them report through the one shared message line.
 */
@Composable
private fun LocationPage(vm: MainViewModel, state: AppUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four are kept as State objects rather than delegated vars because
    // locationSettingsSearch receives them and writes to them from its coroutine.
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf(emptyList<SavedLocation>()) }
    val message = remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Read once on first composition and refreshed only after saving a favourite here, so
    // favourites changed elsewhere appear only when the page is composed anew.
    var favorites by remember { mutableStateOf(vm.stores.savedLocations()) }

    // busy disables the device-location button until the callback answers. The callback clears it
    // on both success and failure.
    fun useCurrentLocation() {
        busy = true
        message.value = "Standort wird ermittelt …"
        ForegroundLocation.request(context) { location, error ->
            busy = false
            if (location != null) {
                // Unlike the search, manual and favourite paths, this call passes a fourth
                // argument of true.
                vm.location(location.latitude, location.longitude, "Aktueller Standort", true)
                message.value = "Standort übernommen; automatische Nachführung ist aktiv."
            } else {
                // A null error falls back to the generic text.
                message.value = error ?: "Standort nicht verfügbar."
            }
        }
    }
    // Coarse location alone is enough: any granted entry proceeds to the location request.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.values.any { it }) useCurrentLocation()
        else message.value = "Standortfreigabe wurde nicht erteilt. Ein Ort kann manuell gewählt werden."
    }

    val location = state.location
    // The automatic/manual wording is read from the store on each composition, not from state.
    Text(
        if (state.locationConfirmed) {
            "Aktueller Warnort: ${location.label} (${coordinate(location.lat)}, ${coordinate(location.lon)}) · " +
                if (vm.stores.automaticLocation()) "automatische Nachführung" else "manuell gewählt"
        } else {
            "Noch kein Warnort bestätigt."
        },
    )

    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.locationOrPostcodeLabel, singleLine = true)
    // The search runs in the composition's scope, so leaving the page cancels a running search.
    // The button stays off while searching or while the query is blank.
    Button(
        onClick = { scope.launch { locationSettingsSearch(searching, vm, query, results, message) } },
        enabled = !searching.value && query.value.isNotBlank(),
    ) { Text("Suchen") }
    // Choosing a hit applies it and clears the list, so a second tap cannot pick another result.
    results.value.forEach { hit ->
        Card(onClick = {
            vm.location(hit.lat, hit.lon, hit.label)
            results.value = emptyList()
            message.value = "Warnort übernommen: ${hit.label}"
        }, modifier = Modifier.fillMaxWidth()) {
            Text("${hit.label} (${coordinate(hit.lat)}, ${coordinate(hit.lon)})", Modifier.padding(14.dp))
        }
    }

    // Either permission already granted goes straight to the request. Otherwise both are asked for
    // together, and the user may grant only the coarse one.
    OutlinedButton(onClick = {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            useCurrentLocation()
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }, enabled = !busy, content = ComposableSingletonsMainActivity.useCurrentLocationButton)

    Text("Manuell festlegen", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.locationNameLabel, singleLine = true)
    OutlinedTextField(latitude, { latitude = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.latitudeLabel, singleLine = true)
    OutlinedTextField(longitude, { longitude = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsMainActivity.longitudeLabel, singleLine = true)
    // Example: " 51,5 " trims and becomes "51.5", then 51.5. Text such as "NaN" parses but fails
    // isFinite. Both range checks include their ends. Latitude is checked first, so only one error
    // shows at a time.
    Button(onClick = {
        // A decimal comma is accepted; anything unreadable or out of range gives a message.
        val lat = latitude.trim().replace(',', '.').toDoubleOrNull()
        val lon = longitude.trim().replace(',', '.').toDoubleOrNull()
        message.value = when {
            lat == null || !lat.isFinite() || lat !in -90.0..90.0 -> "Breitengrad muss eine Zahl zwischen -90 und 90 sein."
            lon == null || !lon.isFinite() || lon !in -180.0..180.0 -> "Längengrad muss eine Zahl zwischen -180 und 180 sein."
            else -> {
                // name may be empty. The confirmation shows the label read back from the store,
                // not the typed name.
                vm.location(lat, lon, name)
                "Warnort übernommen: ${vm.stores.location().label}"
            }
        }
    }, content = ComposableSingletonsMainActivity.confirmLocationButton)
    // The message line is shared by all sections and only appears once something has set it.
    if (message.value.isNotBlank()) Text(message.value)

    Text("Favoriten", style = MaterialTheme.typography.titleMedium)
    // saveFavorite takes no argument and is enabled only once a location is confirmed. The list is
    // reloaded afterwards because favorites is not observed state.
    OutlinedButton(onClick = {
        vm.stores.saveFavorite()
        favorites = vm.stores.savedLocations()
        message.value = "Favorit gespeichert."
    }, enabled = state.locationConfirmed, content = ComposableSingletonsMainActivity.saveFavoriteButton)
    // favorites is a JSON array; length 0 shows the empty hint.
    if (favorites.length() == 0) Text("Noch keine Favoriten gespeichert.", style = MaterialTheme.typography.bodySmall)
    for (index in 0 until favorites.length()) {
        // Entries that are not JSON objects are skipped.
        val item = favorites.optJSONObject(index) ?: continue
        // optDouble yields NaN for a missing or non-numeric value. Such an entry still gets a
        // card, but tapping it only shows the invalid-coordinates message.
        val lat = item.optDouble("lat")
        val lon = item.optDouble("lon")
        val label = item.optString("label")
        Card(onClick = {
            if (lat.isFinite() && lat in -90.0..90.0 && lon.isFinite() && lon in -180.0..180.0) {
                vm.location(lat, lon, label)
                message.value = "Warnort übernommen: $label"
            } else {
                message.value = "Favorit enthält keine gültigen Koordinaten."
            }
        }, modifier = Modifier.fillMaxWidth()) {
            Text("$label (${coordinate(lat)}, ${coordinate(lon)})", Modifier.padding(14.dp))
        }
    }
}

/**
 * Uses the German locale, so the decimal separator is a comma, with four places: 7.5 gives
 * "7,5000".
 */
private fun coordinate(value: Double) = String.format(Locale.GERMANY, "%.4f", value)

/** Tone keys that WarningNotifications.toneKey picks from, with their labels. */
private val toneKeys = listOf(
    "toneViolet" to "Violett · extreme Gefahr",
    "tonePrewarning" to "Blau · Vorwarnung",
    "toneTornado" to "Tornado",
    "toneThunderHail" to "Gewitter und Hagel",
    "toneWindStorm" to "Wind und Sturm",
    "tonePrecipitation" to "Niederschlag",
)

/** The built-in tones WarningNotifications.toneUri knows, and the system notification sound. */
private val builtInTones = listOf(
    "violet_extreme" to "Extremalarm",
    "tornado_siren" to "Tornadosirene",
    "evac_buzzer" to "Summer",
    "storm_gust" to "Sturmböe",
    "cell_hit" to "Zelltreffer",
    "weather_prewarning" to "Vorwarnton",
    "default" to "Android-Standardton",
)

/** Hazard switches: the keys WarningNotifications.enabled reads. */
private val hazards = listOf(
    "thunderstorm" to "Gewitter",
    "storm" to "Sturm und Wind",
    "strongGusts" to "Starke Böen",
    "rain" to "Starkregen",
    "hail" to "Hagel",
    "tornado" to "Tornado",
    "snow" to "Schnee und Schneeregen",
    "cold" to "Frost, Glätte und Kälte",
    "heat" to "Hitze",
)

/**
 * Edits monitoring, minimum severity, hazard switches, alarm volume, spoken alerts and one tone
 * per warning class. A tone is either a built-in name or a ringtone chosen with the system picker.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TonesPage(vm: MainViewModel, state: AppUiState) {
    val context = LocalContext.current
    val stores = vm.stores
    // Reading the revision recomposes this page after each change saved below.
    state.settingsRevision
    // Leaving the page stops a preview that still plays.
    DisposableEffect(Unit) { NotificationSettingsDispose() }
    // One picker launcher serves every tone card, so this records which tone key the picker was
    // opened for. It is set before launch and read in the callback.
    var pickingKey by remember { mutableStateOf("") }
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
        // A cancelled picker, a missing URI or an unknown key leaves the stored tone as it is.
        if (result.resultCode == Activity.RESULT_OK && uri != null && pickingKey.isNotEmpty()) {
            // The "system|" prefix tells a picked ringtone URI apart from built-in tone names.
            stores.setString(pickingKey, "system|$uri")
            vm.changed()
        }
        // Cleared after every result, including cancellations.
        pickingKey = ""
    }
    // Writes first and then calls vm.changed(), so the change is already stored when the revision
    // moves on.
    fun change(action: () -> Unit) { action(); vm.changed() }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Dauerüberwachung", Modifier.weight(1f))
        // The monitoring switch reads state.settings, while several values below are read straight
        // from stores. The revision read above keeps both current.
        Switch(state.settings.monitoring, { on -> change { stores.setBool("monitoring", on) } })
    }
    MonitoringStatus(vm, compact = true)

    Text("Mindest-Warnstufe", style = MaterialTheme.typography.titleMedium)
    // An unset severity counts as "light", so the first chip is selected by default.
    val level = stores.string("minSeverity", "light")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A stored value that matches none of the four keys leaves every chip unselected.
        listOf("light" to "Alle (ab Blau)", "moderate" to "Ab Gelb", "strong" to "Ab Rot", "extreme" to "Nur Violett").forEach { (key, label) ->
            FilterChip(selected = level == key, onClick = { change { stores.setString("minSeverity", key) } }, label = { Text(label) })
        }
    }

    Text("Gefahren", style = MaterialTheme.typography.titleMedium)
    hazards.forEach { (key, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            // Hazards that were never set count as on.
            Switch(stores.bool(key, true), { on -> change { stores.setBool(key, on) } })
        }
    }

    Text("Alarmlautstärke", style = MaterialTheme.typography.titleMedium)
    // The volume is remembered from the store once, defaulting to 80. Dragging changes only this
    // local value. Release stores the truncated integer, so 79.9 is saved as 79.
    var volume by remember { mutableFloatStateOf(stores.integer("alarmVolume", 80).toFloat()) }
    Text("${volume.toInt()} %", style = MaterialTheme.typography.bodySmall)
    Slider(volume, { volume = it }, valueRange = 0f..100f, onValueChangeFinished = { change { stores.setInt("alarmVolume", volume.toInt()) } })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Warntexte vorlesen", Modifier.weight(1f))
        // The voice toggle reads state.settings like the monitoring switch.
        Switch(state.settings.voiceAlerts, { on -> change { stores.setBool("voiceAlerts", on) } })
    }

    Text("Warntöne", style = MaterialTheme.typography.titleMedium)
    toneKeys.forEach { (key, title) ->
        val tone = stores.string(key, WarningNotifications.defaultTone(key))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                // A "system|…" value matches no built-in entry, so it is labelled "Systemton".
                Text(
                    "Ton: " + (builtInTones.firstOrNull { it.first == tone }?.second ?: "Systemton"),
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    builtInTones.forEach { (value, label) ->
                        FilterChip(selected = tone == value, onClick = { change { stores.setString(key, value) } }, label = { Text(label) })
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The picker opens with the current tone's URI as the existing selection and
                    // asks only for notification sounds.
                    OutlinedButton(onClick = {
                        pickingKey = key
                        pickerLauncher.launch(
                            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, WarningNotifications.toneUri(context, tone))
                        )
                    }, content = ComposableSingletonsMainActivity.chooseSystemToneButton)
                    // The preview uses the stored volume, which equals the slider value once it
                    // has been released.
                    OutlinedButton(onClick = { TonePreview.play(context, tone, stores.integer("alarmVolume", 80)) }, content = ComposableSingletonsMainActivity.previewToneButton)
                    OutlinedButton(onClick = { TonePreview.stop() }, content = ComposableSingletonsMainActivity.stopButton)
                }
            }
        }
    }
    // Opens the Android notification settings for the app.
    OutlinedButton(
        onClick = { AndroidSystemSettings.open(context, AndroidSystemSettings.Target.NOTIFICATIONS) },
        content = ComposableSingletonsMainActivity.androidNotificationSettingsButton,
    )
}

/**
 * Edits theme, units, reduced motion, overlay opacity, warning lead time and map radius. Chips and
 * switches store at once; sliders store on release.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsPage(vm: MainViewModel, state: AppUiState) {
    val stores = vm.stores
    val settings = state.settings
    // Writes first, then calls vm.changed(), as on the tones page.
    fun change(action: () -> Unit) { action(); vm.changed() }

    @Composable
    fun choice(title: String, key: String, current: String, options: List<Pair<String, String>>) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (value, label) ->
                FilterChip(selected = current == value, onClick = { change { stores.setString(key, value) } }, label = { Text(label) })
            }
        }
    }
    // The stored keys carry a v3 prefix, while current comes from state.settings.
    choice("Erscheinungsbild", "v3Theme", settings.theme, listOf("system" to "Wie Android", "light" to "Hell", "dark" to "Dunkel"))
    choice("Temperatur", "v3TemperatureUnit", settings.temperatureUnit, listOf("C" to "°C", "F" to "°F"))
    choice("Wind", "v3WindUnit", settings.windUnit, listOf("kmh" to "km/h", "ms" to "m/s", "kn" to "kn"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Bewegungen reduzieren", Modifier.weight(1f))
        Switch(settings.reduceMotion, { on -> change { stores.setBool("reduceMotion", on) } })
    }

    // Like the other sliders here, it is remembered without a key, so a value changed elsewhere
    // after the first composition does not show until the page is recreated.
    var opacity by remember { mutableFloatStateOf(settings.overlayOpacity) }
    // Shown as a whole percentage: 0.555 displays as 55 %.
    Text("Deckkraft der Kartenebenen: ${(opacity * 100).toInt()} %", style = MaterialTheme.typography.titleMedium)
    Slider(opacity, { opacity = it }, valueRange = 0.1f..1f, onValueChangeFinished = { change { stores.setOpacity(opacity) } })

    var lead by remember { mutableFloatStateOf(settings.leadMinutes.toFloat()) }
    Text("Vorlaufzeit: ${lead.toInt()} Minuten", style = MaterialTheme.typography.titleMedium)
    // steps = 4 adds four stops between the ends, giving 5, 10, 15, 20, 25 and 30 minutes.
    Slider(lead, { lead = it }, valueRange = 5f..30f, steps = 4, onValueChangeFinished = { change { stores.setInt("leadMinutes", lead.toInt()) } })

    // The start value comes from state.location.radiusKm, but release writes the "mapRadiusKm"
    // key.
    var radius by remember { mutableFloatStateOf(state.location.radiusKm.toFloat()) }
    Text("Kartenradius: ${radius.toInt()} km", style = MaterialTheme.typography.titleMedium)
    Slider(radius, { radius = it }, valueRange = 1f..100f, onValueChangeFinished = { change { stores.setInt("mapRadiusKm", radius.toInt()) } })
}

/**
 * Exports or shares a diagnosis ZIP, re-exports older archives unchanged, shows store status
 * lines, and asks for confirmation before re-creating the server link.
 */
@Composable
private fun DiagnosisPage(vm: MainViewModel, state: AppUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as State objects because the export and share helpers receive and update them.
    val precise = remember { mutableStateOf(false) }
    val includeImages = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }
    var confirmReconnect by remember { mutableStateOf(false) }
    // A document launcher returns only the target URI, so the archive to copy is kept here between
    // the button tap and the callback.
    var archive by remember { mutableStateOf<File?>(null) }
    // Reading the revision re-reads the statuses after a change.
    state.settingsRevision

    // A null URI means the user cancelled the save dialog, and nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { diagnosisExport(uri, result, vm, precise, includeImages) }
    }
    val archiveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val source = archive
        // Exports only when both a target and a remembered archive exist. The remembered file is
        // cleared either way, so a stale choice never carries over.
        if (uri != null && source != null) scope.launch { diagnosisOldExport(context, uri, source, result) }
        archive = null
    }

    Text("Die Diagnose-ZIP enthält keine Tokens oder Signaturen und wird nur auf deine Anweisung gespeichert oder geteilt.", style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Genaue Ortsdaten einschließen", Modifier.weight(1f))
        Switch(precise.value, { precise.value = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Kartenbilder einschließen (nur mit genauen Ortsdaten)", Modifier.weight(1f))
        Switch(includeImages.value, { includeImages.value = it })
    }
    // The suggested file name includes the app's version name; the user may change it in the save
    // dialog.
    Button(
        onClick = { exportLauncher.launch("WetterWarnung-Diagnose-${BuildConfig.VERSION_NAME}.zip") },
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsMainActivity.exportDiagnosticsButton,
    )
    // Disabled while a share is running, so a second tap does not start another one.
    OutlinedButton(
        onClick = { scope.launch { diagnosisShareZip(vm, context, sharing, result, precise, includeImages) } },
        enabled = !sharing.value,
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsMainActivity.shareDiagnosticsButton,
    )
    if (result.value.isNotBlank()) Text(result.value)

    Text("Ältere Archive", style = MaterialTheme.typography.titleMedium)
    // The archive list is read again on every recomposition of this page.
    val archives = DiagnosticExporter.archives(context)
    if (archives.isEmpty()) Text("Keine älteren Archive auf dem Gerät.", style = MaterialTheme.typography.bodySmall)
    archives.forEach { file ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Integer division: 1500 bytes shows as 1 KB, and anything under 1024 bytes shows as 0
            // KB.
            Text("${file.name} · ${file.length() / 1024} KB", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The file is remembered before launch so the callback knows which archive to copy.
            TextButton(onClick = { archive = file; archiveLauncher.launch(file.name) }) { Text("Unverändert exportieren") }
        }
    }

    Text("Zustand", style = MaterialTheme.typography.titleMedium)
    val stores = vm.stores
    // Each line reads a status key from the store; a blank or missing value shows "Keine Meldung".
    Text(
        listOf(
            "Versand" to "v302OutboxStatus",
            "Regenrückmeldung" to "v302FeedbackStatus",
            "Archiv" to "v302ArchiveStatus",
            "Audio" to "v302AudioStatus",
        ).joinToString("\n") { (label, key) -> "$label: " + stores.string(key, "").ifBlank { "Keine Meldung" } },
        style = MaterialTheme.typography.bodySmall,
    )

    // This button only opens the confirmation dialog. vm.reconnectConfirmed runs only from the
    // dialog's confirm button.
    OutlinedButton(
        onClick = { confirmReconnect = true },
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsMainActivity.recreateServerLinkButton,
    )
    if (state.lastError != null) Text(state.lastError, color = MaterialTheme.colorScheme.error)
    // Dismissing, cancelling or confirming all close the dialog first.
    if (confirmReconnect) {
        AlertDialog(
            onDismissRequest = { confirmReconnect = false },
            confirmButton = {
                TextButton(onClick = { confirmReconnect = false; vm.reconnectConfirmed() }, content = ComposableSingletonsMainActivity.confirmNewLinkButton)
            },
            dismissButton = {
                TextButton(onClick = { confirmReconnect = false }, content = ComposableSingletonsMainActivity.cancelButton)
            },
            title = ComposableSingletonsMainActivity.newServerInstallPrompt,
            text = ComposableSingletonsMainActivity.newInstallationInfoText,
        )
    }
}
