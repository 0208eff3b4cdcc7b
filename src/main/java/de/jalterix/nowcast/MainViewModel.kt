/*
 * Holds the app's screen state in a StateFlow and drives weather refreshes from the repository,
 * keeping a result only while it still matches the stored location. startForeground starts a
 * five-minute polling loop and a network callback that both call refresh. stopForeground, also run
 * from onCleared, tears both down. refresh serializes work through refreshJob and pendingRefresh,
 * so overlapping requests collapse into one follow-up run. Location and settings edits go through
 * stores, after which the state is rebuilt and background work reconfigured.
 */
package de.jalterix.nowcast

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TwwrRepository(application)
    val stores = LegacyStores(application)
    private val _state = MutableStateFlow(repository.initialState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    private var refreshJob: Job? = null
    private var foregroundJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set when refresh is called while a refresh is running; several such calls collapse into a
     * single rerun.
     */
    private var pendingRefresh = false

    init {
        WeatherSyncWorker.configure(application)
        QaDiagnosticReminder.restore(application)
    }

    fun startForeground() {
        // Repeated calls while the loop is alive return here, so no second loop or callback is
        // created.
        if (foregroundJob?.isActive == true) return
        WeatherMonitorService.fromVisibleApp(getApplication())
        foregroundJob = viewModelScope.launch {
            refresh()
            while (isActive) {
                // 5 × 60,000 ms = 300,000 ms, so after the immediate first refresh the loop
                // refreshes every five minutes.
                delay(5 * 60_000L)
                refresh()
            }
        }
        val manager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                viewModelScope.launch {
                    // Short wait after a network appears; if a refresh is already running, this
                    // call only queues a rerun.
                    delay(750)
                    refresh()
                }
            }
        }
        networkCallback = callback
        // A registration failure is swallowed, so polling continues without network-triggered
        // refreshes.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
    }

    fun stopForeground() {
        foregroundJob?.cancel()
        foregroundJob = null
        // Unregistration errors are ignored too, and the field is cleared either way.
        networkCallback?.let { callback ->
            runCatching {
                getApplication<Application>()
                    .getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(callback)
            }
        }
        networkCallback = null
    }

    override fun onCleared() {
        stopForeground()
        super.onCleared()
    }

    /** Runs one refresh at a time; a request made while one is running is queued for afterwards. */
    fun refresh() {
        if (refreshJob?.isActive == true) {
            pendingRefresh = true
            return
        }
        // loading is set before the job starts, so observers see it at once.
        _state.value = _state.value.copy(loading = true)
        refreshJob = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Partial results published during the work are dropped if the stored
                    // location's lat/lon no longer match, so data for a previous place never
                    // reaches the screen; settings are read fresh from stores.
                    repository.refreshAll(_state.value) { updated ->
                        val current = stores.location()
                        if (current.lat == updated.location.lat &&
                            current.lon == updated.location.lon
                        ) {
                            _state.value = updated.copy(
                                settings = stores.settings(),
                            )
                        }
                    }
                }
                // Same check on the final result. On a mismatch the state resets, and the refresh
                // requested by location() runs afterwards as the queued rerun.
                val current = stores.location()
                _state.value = if (current.lat == result.location.lat &&
                    current.lon == result.location.lon
                ) {
                    result.copy(settings = stores.settings())
                } else {
                    repository.initialState()
                }
            } finally {
                // finally also runs on cancellation or failure, so loading never stays true.
                // refreshJob must be cleared before the rerun, because this job is still active
                // here and would otherwise make refresh only set pendingRefresh again.
                _state.value = _state.value.copy(loading = false)
                refreshJob = null
                if (pendingRefresh) {
                    pendingRefresh = false
                    refresh()
                }
            }
        }
    }

    /**
     * Rebuilds state from stores after an outside edit; incrementing settingsRevision gives
     * observers a changed value even when the settings themselves compare equal.
     */
    fun changed() {
        _state.value = _state.value.copy(
            settings = stores.settings(),
            location = stores.location(),
            locationConfirmed = stores.hasLocation(),
            settingsRevision = _state.value.settingsRevision + 1,
        )
        WeatherSyncWorker.configure(getApplication())
        WeatherMonitorService.fromVisibleApp(getApplication())
    }

    fun location(lat: Double, lon: Double, label: String, automatic: Boolean = false) {
        stores.saveLocation(lat, lon, label, automatic)
        // Resetting first keeps the old place's weather from showing under the new location while
        // refresh runs.
        _state.value = repository.initialState()
        WeatherMonitorService.fromVisibleApp(getApplication())
        refresh()
    }

    suspend fun search(query: String): List<SavedLocation> =
        withContext(Dispatchers.IO) { repository.search(query) }

    suspend fun rainFeedback(eventId: String, answer: String): String =
        withContext(Dispatchers.IO) {
            OutboundOperations.enqueueRain(getApplication(), eventId, answer)
        }

    /**
     * Begins a new installation identity and refreshes afterwards; on failure
     * an error message is shown and the existing settings are kept.
     */
    fun reconnectConfirmed() {
        viewModelScope.launch {
            try {
                // refresh runs only if this call succeeds; on an exception, only lastError changes
                // and the rest of the state stays as it was.
                withContext(Dispatchers.IO) { stores.beginNewInstallation() }
                refresh()
            } catch (_: Exception) {
                _state.value = _state.value.copy(
                    lastError = "Serveranbindung konnte nicht neu vorbereitet werden. " +
                        "Bestehende Einstellungen bleiben erhalten.",
                )
            }
        }
    }

    suspend fun mapTile(layer: MapLayerView, z: Int, x: Int, y: Int): ByteArray? =
        withContext(Dispatchers.IO) { repository.mapTile(layer, z, x, y) }

    suspend fun export(uri: Uri, precise: Boolean, images: Boolean = false) {
        withContext(Dispatchers.IO) {
            // Writes a snapshot of the state as it is at call time, together with the repository's
            // diagnostic context.
            DiagnosticExporter.export(
                getApplication(), uri, _state.value, repository.diagnosticContext(),
                precise, images,
            )
        }
    }

    suspend fun prepareSupportZip(precise: Boolean, images: Boolean): Uri =
        withContext(Dispatchers.IO) {
            // Same export as export(), but into a new zip URI, which is returned to the caller.
            val uri = SupportSharing.newZipUri(getApplication())
            DiagnosticExporter.export(
                getApplication(), uri, _state.value, repository.diagnosticContext(),
                precise, images,
            )
            uri
        }
}
