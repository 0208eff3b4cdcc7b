/*
 * Holds one immutable snapshot of everything the app shows in a data class, so a change means
 * building a new instance, for example with copy, and two states compare equal only when every
 * field matches.
 */
package de.jalterix.nowcast

/**
 * Only location lacks a default; the other defaults describe a state before anything has loaded:
 * freshness "MISSING", discovery "NOT_LOADED", empty lists and maps, and every local warning flag
 * set to incomplete or uncertain.
 */
data class AppUiState(
    val location: SavedLocation,
    val connection: ConnectionInfo = ConnectionInfo(),
    val snapshotFreshness: String = "MISSING",
    val warnings: List<WarningSummary> = emptyList(),
    val observation: ObservationView? = null,
    val forecast: List<ForecastHour> = emptyList(),
    val mapLayers: List<MapLayerView> = emptyList(),
    val system: SystemView? = null,
    val loading: Boolean = false,
    val lastError: String? = null,
    val sources: List<SourceCredit> = emptyList(),
    val tracks: List<TrackView> = emptyList(),
    val productErrors: Map<String, String> = emptyMap(),
    val locationConfirmed: Boolean = false,
    val settings: UserSettings = UserSettings(),
    val settingsRevision: Long = 0,
    val forecastFreshness: String = "MISSING",
    val forecastSources: List<SourceCredit> = emptyList(),
    val localWarningsIncomplete: Boolean = true,
    val localActiveWarningsIncomplete: Boolean = true,
    val localClearUncertain: Boolean = true,
    val localWarningReasons: List<String> = emptyList(),
    val uncertainActiveCandidates: Int = 0,
    val uncertainClearCandidates: Int = 0,
    val trackDiscoveryState: String = "NOT_LOADED",
)
