/*
 * Builds the app's main Compose screen from the state flow of a `MainViewModel`. The colour scheme
 * comes from the theme setting, and the bottom bar chooses which tab body fills the scrolling
 * column. The chosen tab and the page under Mehr are held in saveable state, and a route given to
 * the composable can overwrite both, both at first composition and later. First-run setup and the
 * push-consent dialog are drawn over the scaffold, and setup always takes precedence over the
 * dialog. The warning tab shows one card per warning, and each card's rain-feedback buttons launch
 * a submission coroutine. The live and forecast tabs format their values through
 * `UserPresentation`.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * The app's whole screen: top bar, the tabs of [Screen], first-run setup and the push prompt.
 * [openRoute] "Diagnose" or "App-Update" opens that page under Mehr, also when it changes while
 * the app runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WetterWarnungApp(openRoute: String) {
    // The `viewModel()` lookup returns the same instance across recompositions for the current
    // ViewModel owner, so the observer and callbacks below all act on one model.
    val vm: MainViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Only these two exact strings count as a route. Any other value, including an empty string,
    // leaves the tab at HOME and `morePage` empty.
    val routed = openRoute == "Diagnose" || openRoute == "App-Update"
    // With `rememberSaveable`, the initializer runs only on first composition, so a route that
    // arrives later has to be applied by the `LaunchedEffect` below instead.
    var screen by rememberSaveable { mutableStateOf(if (routed) Screen.MORE else Screen.HOME) }
    var morePage by rememberSaveable { mutableStateOf(if (routed) openRoute else "") }
    // These use plain `remember`, not saveable state. After the activity is recreated they are
    // read again from `vm.stores` and `PushManager` rather than restored.
    var setup by remember { mutableStateOf(vm.stores.needsFirstRunSetup()) }
    var askPush by remember { mutableStateOf(PushManager.shouldAskForConsent(context)) }

    // A route written by a new intent recomposes with the new value and opens its page.
    LaunchedEffect(openRoute) {
        // A non-matching route does nothing here, so the tab the user already had open stays as it
        // is.
        if (routed) {
            screen = Screen.MORE
            morePage = openRoute
        }
    }
    // Foreground polling runs between ON_START and ON_STOP; leaving composition removes the
    // observer and stops it through ObserverDisposable.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the lifecycle and `vm`. If either changes, the old observer is disposed before
    // a new one is added, so polling is never driven by two observers at once.
    DisposableEffect(lifecycle, vm) {
        // A `LifecycleRegistry` replays the events up to its current state to a newly added
        // observer, so if the screen is already started, `startForeground` still runs once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.startForeground()
            if (event == Lifecycle.Event.ON_STOP) vm.stopForeground()
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer, vm)
    }
    // Shared by the warning tab's setup button and by first-run setup when the location step was
    // skipped. It always lands on the "Standort" page under Mehr.
    val openLocation = {
        screen = Screen.MORE
        morePage = "Standort"
    }

    // Only the exact values "dark" and "light" force a scheme. Anything else, including an empty
    // setting, follows the system dark mode.
    val dark = when (state.settings.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.app_name)) },
                    actions = {
                        if (state.loading) CircularProgressIndicator(Modifier.size(24.dp))
                        IconButton(onClick = remember(vm) { RefreshAction(vm) }, content = ComposableSingletonsMainActivity.refreshIcon)
                    },
                )
            },
            bottomBar = {
                NavigationBar {
                    // Each entry of `Screen` gets one item, in declaration order. A click changes
                    // only `screen` and leaves `morePage` as it was, so returning to Mehr reopens
                    // the last page shown there.
                    Screen.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = screen == entry,
                            onClick = { screen = entry },
                            icon = {},
                            label = { Text(entry.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (screen) {
                    Screen.HOME -> WarningTab(vm, state, openLocation)
                    Screen.LIVE -> LiveTab(state)
                    Screen.RADAR -> {
                        // A failed map catalog is reported above the map, but the native map is
                        // still composed beneath it.
                        state.productErrors["mapCatalog"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        NativeWeatherMap(state, vm)
                    }
                    Screen.FORECAST -> ForecastTab(state)
                    // The callback writes the page back into saveable state, so navigation inside
                    // Mehr survives recreation just like the tab does.
                    Screen.MORE -> MorePages(vm, state, morePage) { morePage = it }
                }
            }
        }

        // Both dialogs sit inside the theme but after the `Scaffold`, so they are drawn over it.
        // The push prompt can only appear once `setup` is false, so the two never show together.
        if (setup) {
            FirstRunSetup(vm) { skippedLocation ->
                setup = false
                // If setup was finished without a location, the user is sent straight to the
                // location page.
                if (skippedLocation) openLocation()
            }
        } else if (askPush) {
            // The dismiss request is ignored, so tapping outside the dialog or pressing back does
            // not close it. Only the two buttons close it, and each stores a consent value before
            // clearing `askPush`.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        onClick = { PushManager.setConsent(context, true); askPush = false },
                        content = ComposableSingletonsMainActivity.yesEnableButton,
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { PushManager.setConsent(context, false); askPush = false },
                        content = ComposableSingletonsMainActivity.noButton,
                    )
                },
                title = ComposableSingletonsMainActivity.pushPromptTitle,
                text = ComposableSingletonsMainActivity.pushPromptText,
            )
        }
    }
}

/**
 * Emits its cards straight into the caller's column without a layout of its own, so the status
 * card, warnings and update notice stack with the caller's 10 dp spacing.
 */
@Composable
private fun WarningTab(vm: MainViewModel, state: AppUiState, openLocation: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(state.location.label, style = MaterialTheme.typography.titleMedium)
            Text("Verbindung: ${UserPresentation.state(state.connection.state)} – ${state.connection.detail}", style = MaterialTheme.typography.bodySmall)
            Text("Warnstand: ${UserPresentation.state(state.snapshotFreshness)}", style = MaterialTheme.typography.bodySmall)
            // Without a confirmed location, a setup button replaces all local completeness and
            // clear-state details.
            if (!state.locationConfirmed) {
                Text("Es ist noch kein Warnort bestätigt.")
                Button(onClick = openLocation, content = ComposableSingletonsMainActivity.setUpLocationButton)
            } else {
                // The local flags start true and stay so until a snapshot proves completeness.
                if (state.localWarningsIncomplete || state.localActiveWarningsIncomplete) {
                    // The count is appended only when it is positive. For example, 3 uncertain
                    // candidates gives "… unvollständig (3 ungeklärte Meldungen)", while 0 adds
                    // nothing.
                    Text(
                        "Lokale Warnlage möglicherweise unvollständig" +
                            if (state.uncertainActiveCandidates > 0) " (${state.uncertainActiveCandidates} ungeklärte Meldungen)" else "",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (state.localClearUncertain) {
                    Text(
                        "Entwarnung für den Warnort nicht gesichert" +
                            if (state.uncertainClearCandidates > 0) " (${state.uncertainClearCandidates} ungeklärte Meldungen)" else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                state.localWarningReasons.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // General and notification errors are shown whether or not a location is confirmed.
            state.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.productErrors["notification"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            MonitoringStatus(vm, compact = true)
        }
    }
    // The empty-list message appears only with a confirmed location. Without one, an empty list
    // shows nothing here, since the card above already asks for setup.
    if (state.locationConfirmed && state.warnings.isEmpty()) {
        Text("Derzeit keine Warnungen für den Warnort.")
    }
    state.warnings.forEach { WarningCard(vm, it) }
    AutomaticAppUpdateNotice()
}

/** Card colour per server severity level; unknown levels stay neutral. */
private fun severityColor(severity: String): Color? = when (severity) {
    "GREEN" -> Color(0xFFD8F0DA)
    "BLUE" -> Color(0xFFD6E6FA)
    "YELLOW" -> Color(0xFFFFF1B8)
    "RED" -> Color(0xFFFFD2CC)
    "PURPLE" -> Color(0xFFEBD4F5)
    else -> null
}

/**
 * Renders one warning with its severity tint, hazards, validity and source links, plus three
 * rain-feedback buttons that share a single busy flag.
 */
@Composable
private fun WarningCard(vm: MainViewModel, warning: WarningSummary) {
    // This scope is cancelled when the card leaves composition, which also cancels any feedback
    // submission still running from it.
    val scope = rememberCoroutineScope()
    // Keyed on `eventId`, so if this card slot is reused for another event, its message and busy
    // flag start fresh instead of carrying over.
    val message = remember(warning.eventId) { mutableStateOf("") }
    val busy = remember(warning.eventId) { mutableStateOf(false) }
    // A known severity gets a light tint with black text, which stays readable in the dark theme
    // as well. An unknown severity falls back to the theme's default card colours.
    val colors = severityColor(warning.severity)
        ?.let { CardDefaults.cardColors(containerColor = it, contentColor = Color.Black) }
        ?: CardDefaults.cardColors()
    Card(Modifier.fillMaxWidth(), colors = colors) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(UserPresentation.severity(warning.severity), style = MaterialTheme.typography.labelLarge)
            Text(warning.title, style = MaterialTheme.typography.titleMedium)
            if (warning.body.isNotBlank()) Text(warning.body)
            // A hazard code that `KnownHazard.fromWire` does not recognize is still listed, as a
            // generic "Weitere Gefahr" line.
            warning.hazards.forEach { code ->
                val hazard = KnownHazard.fromWire(code)
                Text(if (hazard != null) "${hazard.glyph} ${hazard.displayName}" else "⚠ Weitere Gefahr")
            }
            // An explicit end time wins. Without one, only the policy
            // "SOURCE_CONTROLLED_OR_NEXT_REVISION" gives the "nächste Meldung" text, and every
            // other policy, or none, gives "Ende nicht angegeben".
            val until = warning.validUntil?.let { "bis ${UserPresentation.time(it)}" }
                ?: if (warning.validUntilPolicy == "SOURCE_CONTROLLED_OR_NEXT_REVISION") "bis zur nächsten Meldung der Quelle" else "Ende nicht angegeben"
            Text("Ausgegeben ${UserPresentation.time(warning.issuedAt)} · gültig $until", style = MaterialTheme.typography.bodySmall)
            SourceLinks(warning.sources)
            if (!warning.confirmed) {
                Text("Gespeicherter Stand – vom Server noch nicht neu bestätigt", style = MaterialTheme.typography.bodySmall)
            }
            Text("Regnet es gerade bei dir?", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first value of each pair is what gets submitted. `busy` is set before the
                // launch, so all three buttons disable together. Nothing in this card clears
                // `busy` again; that is left to `rainFeedbackSubmit`, which receives both states.
                listOf("YES" to "Ja", "NO" to "Nein", "UNKNOWN" to "Weiß nicht").forEach { (answer, label) ->
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            scope.launch { rainFeedbackSubmit(vm, warning.eventId, answer, message, busy) }
                        },
                        enabled = !busy.value,
                    ) { Text(label) }
                }
            }
            if (message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows the observation error first, then either a placeholder or a measurement card and a station
 * card.
 */
@Composable
private fun LiveTab(state: AppUiState) {
    state.productErrors["observation"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val observation = state.observation
    if (observation == null) {
        Text("Noch keine Live-Messwerte geladen.")
        // Returning early still keeps the error text above, so a failed load with no earlier data
        // shows both the error and the placeholder.
        return
    }
    val settings = state.settings
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Live-Messwerte", style = MaterialTheme.typography.titleMedium)
            // A missing timestamp is passed to `measurementAge` as an empty string, not as null.
            Text("Stand: ${UserPresentation.state(observation.freshness)} · gemessen ${measurementAge(observation.observedAt.orEmpty())}", style = MaterialTheme.typography.bodySmall)
            Text("Qualität: ${UserPresentation.state(observation.qualityState)}", style = MaterialTheme.typography.bodySmall)
            // Only an explicit false shows the reason. A null validity flag is treated the same as
            // valid.
            if (observation.pointDataValid == false) Text(UserPresentation.state(observation.pointDataReason), style = MaterialTheme.typography.bodySmall)
            Text("Temperatur: ${UserPresentation.temperature(observation.temperatureC, settings)}")
            Text("Gefühlt: ${UserPresentation.temperature(observation.apparentTemperatureC, settings)}")
            Text("Wind: ${UserPresentation.wind(observation.windKmh, settings)} · Böen: ${UserPresentation.wind(observation.gustKmh, settings)}")
            Text("Regenrate: ${UserPresentation.value(observation.rainRate, "mm/h")}")
            Text("Regen 5/10/15 min: ${UserPresentation.value(observation.rain5, "mm")} · ${UserPresentation.value(observation.rain10, "mm")} · ${UserPresentation.value(observation.rain15, "mm")}")
            // Metres are converted to kilometres before formatting, for example 12500 becomes 12.5
            // km. A null value stays null through `?.div`.
            Text("Sichtweite: ${UserPresentation.value(observation.visibilityMeters?.div(1000.0), "km")}")
            Text("Niederschlagsart: ${UserPresentation.state(observation.precipitationPhase)} · Schnee: ${UserPresentation.state(observation.snowState)} (${UserPresentation.value(observation.snowDepthCm, "cm")})")
            Text("CAPE: ${UserPresentation.value(observation.capeJkg, "J/kg")}")
            Text("Blitze: ${UserPresentation.state(observation.lightningState)}")
            Text("Hagel: ${UserPresentation.state(observation.hailState)}")
            Text("Rotation: ${UserPresentation.state(observation.rotationState)}")
            if (observation.estimated) Text("Werte teilweise geschätzt", style = MaterialTheme.typography.bodySmall)
            if (observation.forecastSubstitutionUsed) Text("Fehlende Messwerte teilweise durch Vorhersage ersetzt", style = MaterialTheme.typography.bodySmall)
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Station", style = MaterialTheme.typography.titleMedium)
            Text("${observation.stationName ?: "Station nicht angegeben"} · ${UserPresentation.value(observation.stationDistanceKm, "km")}")
            Text("Messung ${measurementAge(observation.stationObservedAt.orEmpty())} · ${UserPresentation.state(observation.stationFreshness)}", style = MaterialTheme.typography.bodySmall)
            // The wind-station line appears only when a wind station name is present.
            observation.windStationName?.let { name ->
                Text("Windstation: $name · ${UserPresentation.value(observation.windStationDistanceKm, "km")} · ${measurementAge(observation.windObservedAt.orEmpty())}", style = MaterialTheme.typography.bodySmall)
            }
            if (observation.sources.isNotEmpty()) Text("Quellen: ${observation.sources.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The freshness line and any forecast error come first, so they still show when no hours are
 * loaded.
 */
@Composable
private fun ForecastTab(state: AppUiState) {
    Text("Vorhersage: ${UserPresentation.state(state.forecastFreshness)}", style = MaterialTheme.typography.bodySmall)
    state.productErrors["forecast"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (state.forecast.isEmpty()) Text("Noch keine Vorhersage geladen.")
    state.forecast.forEach { hour ->
        val symbol = WeatherPresentation.symbol(hour, state.location.lat, state.location.lon)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("${UserPresentation.time(hour.validAt)}  ${symbol.glyph} ${symbol.text}", style = MaterialTheme.typography.titleSmall)
                // The probability suffix appears only when a value is present. For example, 40
                // gives " (40 %)" after the rain amount, in the format `UserPresentation.value`
                // produces.
                Text(
                    "${UserPresentation.temperature(hour.temperatureC, state.settings)} · Regen ${UserPresentation.value(hour.precipitationLpm2, "l/m²")}" +
                        (hour.precipitationProbabilityPct?.let { " (${UserPresentation.value(it, "%")})" } ?: "") +
                        " · Wind ${UserPresentation.wind(hour.windKmh, state.settings)}, Böen ${UserPresentation.wind(hour.gustKmh, state.settings)}",
                )
                Text("Modell: ${UserPresentation.model(hour.model)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The sources are listed once after all hour cards, and also when the forecast is empty.
    SourceLinks(state.forecastSources)
}
