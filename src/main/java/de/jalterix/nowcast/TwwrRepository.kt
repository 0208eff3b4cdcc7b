/*
 * Loads warning state, supplemental weather products, location search results and map tiles for
 * the UI, keeping state in LegacyStores and fetching through TwwrApi. initialState builds a state
 * from stored data alone. refreshAll first runs refreshPrimary under a process-wide lock: it
 * fetches the snapshot, merges events by revision, reconciles events missing from the snapshot,
 * saves the result and notifies. It then loads the other products outside the lock and, back under
 * the lock, takes the warning fields from the latest primary result for the same location. mapTile
 * lets concurrent requests for one tile share a single download, with at most two downloads at
 * once, and caches both tile bytes and recent empty responses.
 */
package de.jalterix.nowcast

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class TwwrRepository(context: Context) {
    private val appContext = context.applicationContext
    private val stores = LegacyStores(appContext)
    private val api = TwwrApi(appContext, stores)
    /**
     * Caps concurrent tile downloads of this instance at two; waiting callers block in acquire.
     */
    private val tileSlots = Semaphore(2)
    /**
     * One future per tile key while a download runs; the first caller downloads and later callers
     * wait on its future.
     */
    private val tileInFlight = HashMap<String, CompletableFuture<ByteArray?>>()
    /**
     * Expiry times, in epoch milliseconds, for tiles the server returned no bytes for. The map is
     * in access order, so the eldest entry is the least recently used one. It is guarded by the
     * tileCache monitor and trimmed to 256 entries in mapTile.
     */
    private val tileNegativeUntil = java.util.LinkedHashMap<String, Long>(128, 0.75f, true)
    /**
     * LRU cache of validated tile bytes in access order, capped at 64 entries here and at 16 MiB
     * in total by mapTile.
     */
    private val tileCache = object : java.util.LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean = size > 64
    }

    /**
     * Only the coordinates form the key, so two locations with the same lat and lon but a
     * different label or radius count as the same place.
     */
    private fun locationKey(location: SavedLocation) = "${location.lat},${location.lon}"

    /**
     * Builds a state without network access. Cached warnings are used only when the stored
     * snapshot belongs to the current location, and the stored warning state is preferred over the
     * cached snapshot. A parse failure yields an empty list. Only ACTIVE and PREWARNING events are
     * kept, all marked unconfirmed until a refresh confirms them.
     */
    fun initialState(): AppUiState {
        val location = stores.location()
        val cached = if (stores.hasLocation() && stores.snapshotLocation() == locationKey(location)) {
            runCatching {
                (stores.product("warningState") ?: stores.cachedSnapshot())?.let(TwwrParsers::snapshot)?.second
            }.getOrNull().orEmpty()
                .filter { it.status in setOf("ACTIVE", "PREWARNING") }
                .map { it.copy(confirmed = false) }
        } else {
            emptyList()
        }
        return AppUiState(
            location = location,
            connection = stores.connection(),
            snapshotFreshness = "CACHE",
            warnings = cached,
            locationConfirmed = stores.hasLocation(),
            settings = stores.settings(),
        )
    }

    /**
     * These live in the companion, so every repository instance in the process shares one refresh
     * lock and one latest primary result.
     */
    companion object {
        private val refreshLock = Any()
        /**
         * Written by refreshPrimary and read by refreshAll, both under refreshLock.
         */
        private var latestPrimary: AppUiState? = null
    }

    /**
     * Runs entirely under refreshLock, so primary refreshes never overlap. The early returns for a
     * missing location or a location change skip the update of latestPrimary, the sync trace and
     * the outbound kick.
     */
    private fun refreshPrimary(previous: AppUiState, origin: String, onWarningState: (AppUiState) -> Unit): AppUiState {
        return synchronized(refreshLock) {
            val startedAt = System.currentTimeMillis()
            val startedElapsed = SystemClock.elapsedRealtime()
            // A planned time is read only for MONITOR runs; the sync trace uses it to measure
            // scheduling delay.
            val plannedAt = if (origin == "MONITOR") stores.long("v302NextMonitorAt", 0L) else 0L
            val location = stores.location()
            // When the location changed since the previous state, all location-bound fields are
            // cleared so data for the old place is never shown for the new one.
            val sameLocation = locationKey(location) == locationKey(previous.location)
            var current = previous.copy(
                location = location,
                warnings = if (sameLocation) previous.warnings else emptyList(),
                observation = if (sameLocation) previous.observation else null,
                forecast = if (sameLocation) previous.forecast else emptyList(),
                tracks = if (sameLocation) previous.tracks else emptyList(),
                mapLayers = if (sameLocation) previous.mapLayers else emptyList(),
                system = if (sameLocation) previous.system else null,
                forecastSources = if (sameLocation) previous.forecastSources else emptyList(),
                loading = true,
                lastError = null,
                productErrors = emptyMap(),
                settings = stores.settings(),
                locationConfirmed = stores.hasLocation(),
            )
            // Without a confirmed location nothing is fetched; the state is returned as MISSING
            // with loading already off.
            if (!stores.hasLocation()) return current.copy(snapshotFreshness = "MISSING", loading = false, lastError = "Bitte zuerst einen Warnort auswählen und bestätigen.")

            try {
                val raw = api.snapshot(location, stores.leadMinutes())
                val (freshness, fetched) = TwwrParsers.snapshot(raw)
                val status = TwwrParsers.localWarningStatus(raw)
                val clearAllowed = status.clearAllowed
                // When the stored snapshot matches this location, the baseline is reloaded from
                // storage through initialState, with only ACTIVE and PREWARNING events, all
                // unconfirmed. Otherwise the in-memory warnings of the current state are used.
                val baseline = (if (stores.snapshotLocation() == locationKey(location)) initialState() else current).warnings
                // Keyed by eventId; if the baseline holds duplicate IDs, the last one wins.
                val merged = baseline.associateBy { it.eventId }.toMutableMap()
                val revisions = stores.eventRevisions(locationKey(location))
                val confirmedIds = HashSet<String>()
                val changed = mutableListOf<WarningSummary>()
                val fetchedIds = fetched.mapTo(HashSet()) { it.eventId }
                for (incoming in fetched) {
                    val known = merged[incoming.eventId]
                    val stored = revisions.optJSONObject(incoming.eventId)
                    // Stored revisions take precedence over the in-memory warning. An event seen
                    // nowhere starts from revision 0 and an empty status.
                    val knownRevision = stored?.optLong("revision") ?: known?.revision ?: 0L
                    val knownStatus = stored?.optString("status") ?: known?.status ?: ""
                    when (EventRevisionPolicy.decide(incoming.revision, incoming.status, knownRevision, knownStatus, clearAllowed)) {
                        // ACCEPT_ACTIVE replaces the entry with the incoming event and marks it
                        // confirmed.
                        EventRevisionPolicy.Decision.ACCEPT_ACTIVE -> {
                            merged[incoming.eventId] = incoming
                            confirmedIds += incoming.eventId
                            changed += incoming
                        }
                        // CONFIRM_ACTIVE keeps an existing entry as it is, inserting the incoming
                        // one only when none exists, and still marks the event confirmed and
                        // changed.
                        EventRevisionPolicy.Decision.CONFIRM_ACTIVE -> {
                            if (known == null) merged[incoming.eventId] = incoming
                            confirmedIds += incoming.eventId
                            changed += incoming
                        }
                        // ACCEPT_CLOSED drops the event but reports it as changed, so
                        // acknowledgements and notifications see the close.
                        EventRevisionPolicy.Decision.ACCEPT_CLOSED -> {
                            merged.remove(incoming.eventId)
                            changed += incoming
                        }
                        // Ignored events leave the merge and the stored revision untouched,
                        // because continue skips the put below.
                        EventRevisionPolicy.Decision.IGNORE -> continue
                    }
                    // Records the newest accepted revision and status, so the next refresh
                    // compares against it even after restart.
                    revisions.put(incoming.eventId, JSONObject().put("revision", incoming.revision).put("status", incoming.status))
                }

                // Events missing from the snapshot are fetched one by one to detect an explicit close.
                if (clearAllowed) {
                    // Candidates are merged events plus events the delivery ledger holds as
                    // active, minus those in this snapshot. They are deduplicated and capped at 64
                    // per refresh, then fetched one by one.
                    val ledger = stores.eventLedger()
                    val reconciliationIds = (merged.keys + WarningDeliveryLedger.activeEventIds(ledger))
                        .asSequence().distinct().filterNot(fetchedIds::contains).take(64).toList()
                    for (eventId in reconciliationIds) {
                        // A failed event fetch is only logged as NO_CHANGE; it neither aborts the
                        // loop nor removes the event.
                        runCatching { api.event(eventId) }.onSuccess { eventRaw ->
                            val (eventFreshness, closed) = TwwrParsers.event(eventRaw)
                            val seen = WarningDeliveryLedger.previous(ledger, eventId)
                            val stored = revisions.optJSONObject(eventId)
                            val known = merged[eventId]
                            // The highest revision known from memory, ledger and store. Example:
                            // memory 3, ledger 4, stored 2 gives 4, so a close at revision 5 is
                            // accepted and one at revision 4 is not.
                            val highest = maxOf(known?.revision ?: 0L, seen?.revision ?: 0L, stored?.optLong("revision") ?: 0L)
                            // The event must still be tracked, either merged here or active in the
                            // ledger, before a close is applied.
                            val tracked = merged.containsKey(eventId) || seen?.active == true
                            if (eventFreshness == "FRESH" && tracked && closed.eventId == eventId && closed.revision > highest &&
                                closed.status in setOf("CLEAR", "RESOLVED", "CANCELLED")
                            ) {
                                merged.remove(eventId)
                                revisions.put(eventId, JSONObject().put("revision", closed.revision).put("status", closed.status))
                                changed += closed.copy(confirmed = true)
                                RuntimeDiagnostics.record(appContext, "EVENT_RECONCILIATION", JSONObject().put("eventId", eventId).put("fromRevision", highest).put("toRevision", closed.revision).put("result", "EXPLICIT_CLOSE_ACCEPTED"))
                            }
                        }.onFailure { error ->
                            RuntimeDiagnostics.record(appContext, "EVENT_RECONCILIATION", JSONObject().put("eventId", eventId).put("result", "NO_CHANGE").put("errorClass", error.javaClass.simpleName))
                        }
                    }
                }

                // Only events accepted or confirmed by this snapshot are confirmed; baseline
                // events carried over stay unconfirmed.
                val warnings = merged.values.map { it.copy(confirmed = it.eventId in confirmedIds) }
                // Serializes the merged warnings into a data.events object, which is saved
                // together with the raw snapshot and the revisions.
                val events = JSONArray()
                for (warning in warnings) {
                    val sources = JSONArray()
                    for (credit in warning.sources) {
                        sources.put(
                            JSONObject()
                                .put("providerName", credit.providerName)
                                .put("productName", credit.productName)
                                .put("attributionText", credit.attributionText ?: credit.name)
                                .put("attributionUrl", credit.url)
                                .put("usageState", credit.usageState)
                        )
                    }
                    events.put(
                        JSONObject()
                            .put("eventId", warning.eventId)
                            .put("revision", warning.revision)
                            .put("status", warning.status)
                            .put("overallSeverity", warning.severity)
                            .put("issuedAt", warning.issuedAt)
                            .put("validUntil", warning.validUntil)
                            .put("validUntilPolicy", warning.validUntilPolicy)
                            .put("display", JSONObject().put("title", warning.title).put("body", warning.body))
                            .put("speech", JSONObject().put("warning", warning.speech))
                            .put("quality", JSONObject())
                            .put("hazards", JSONArray(warning.hazards))
                            .put("sources", sources)
                            .put("trackingRef", JSONObject().put("trackId", warning.trackId))
                    )
                }
                val warningState = JSONObject().put("data", JSONObject().put("events", events))
                // If the user switched location during the fetch, the result is discarded without
                // saving, acknowledging or notifying, and the stored state for the new location is
                // returned.
                if (locationKey(stores.location()) != locationKey(location)) return initialState()
                // Saving happens before acknowledgements and the connection update, so an
                // exception here reaches the OUTAGE branch with nothing acknowledged.
                stores.saveWarningTransaction(raw, warningState, revisions, locationKey(location))
                // Every changed event, including closes, is acknowledged as VALIDATED.
                for (warning in changed) OutboundOperations.recordAck(appContext, warning, "VALIDATED")
                stores.saveConnection("OPERATIONAL", "Warnstand empfangen", true)
                QaDiagnosticReminder.onValidatedConnection(appContext)

                current = current.copy(
                    connection = stores.connection(),
                    snapshotFreshness = freshness,
                    warnings = warnings,
                    localWarningsIncomplete = status.incomplete,
                    localActiveWarningsIncomplete = status.activeIncomplete,
                    localClearUncertain = status.clearUncertain,
                    localWarningReasons = status.reasons,
                    uncertainActiveCandidates = status.uncertainActiveCandidates,
                    uncertainClearCandidates = status.uncertainClearCandidates,
                )
                RuntimeDiagnostics.record(
                    appContext, "LOCAL_WARNING_SCOPE", JSONObject()
                        .put("incomplete", status.incomplete)
                        .put("activeIncomplete", status.activeIncomplete)
                        .put("clearUncertain", status.clearUncertain)
                        .put("uncertainActiveCandidates", status.uncertainActiveCandidates)
                        .put("uncertainClearCandidates", status.uncertainClearCandidates)
                        .put("clearAllowed", clearAllowed)
                        .put("reasons", JSONArray(status.reasons))
                )
                // The callback receives the warning state before notifications run and before any
                // supplemental products load.
                onWarningState(current)
                // Notifications go out only for FRESH or AGING snapshots. A notification failure
                // is kept as a product error instead of failing the refresh.
                if (freshness in setOf("FRESH", "AGING")) {
                    runCatching { WarningNotifications.process(appContext, changed, freshness, clearAllowed) }.onFailure {
                        current = current.copy(productErrors = current.productErrors + ("notification" to "Warnzustellung fehlgeschlagen"))
                    }
                }
            } catch (e: Exception) {
                // Any exception from fetch, parse or save marks the connection OUTAGE. The
                // warnings are kept but all unconfirmed, so the UI can show them as not current.
                stores.saveConnection("OUTAGE", e.message ?: "Serverfehler", false)
                current = current.copy(
                    connection = stores.connection(),
                    snapshotFreshness = "UNAVAILABLE",
                    warnings = current.warnings.map { it.copy(confirmed = false) },
                    lastError = e.message ?: "Serverfehler",
                )
            }

            // Stored for both the success and the outage path so that refreshAll can take the
            // newest warning fields.
            latestPrimary = current
            // Trace failures never change the returned state; only a status string is stored.
            runCatching {
                val snapshot = stores.product("snapshot")
                SyncTrace.record(
                    appContext, JSONObject()
                        .put("origin", origin)
                        .put("startedAt", startedAt)
                        .put("plannedAt", plannedAt.takeIf { it > 0L } ?: JSONObject.NULL)
                        .put("delayMs", if (plannedAt > 0L) maxOf(0L, startedAt - plannedAt) else JSONObject.NULL)
                        .put("completedAt", System.currentTimeMillis())
                        .put("durationMs", SystemClock.elapsedRealtime() - startedElapsed)
                        .put("state", current.connection.state)
                        .put("freshness", current.snapshotFreshness)
                        .put("serverTime", snapshot?.optString("serverTime"))
                        .put("snapshotGeneratedAt", snapshot?.optJSONObject("freshness")?.optString("generatedAt"))
                        .put("confirmedEvents", current.warnings.count { it.confirmed })
                        .put("retainedEvents", current.warnings.count { !it.confirmed })
                        .put("requestId", stores.string("v302LastRequestId", ""))
                )
            }.onFailure {
                stores.setString("v302SyncTraceStatus", "Zeitprotokoll nicht speicherbar; Warnzustand bleibt unverändert")
            }
            // Pending outbound operations are started after every completed primary run; failures
            // are ignored.
            runCatching { OutboundOperations.kick(appContext) }
            current
        }
    }

    /**
     * Products load outside refreshLock, so several calls may fetch them at the same time. Without
     * supplemental loading, or without a confirmed location, only the primary result is returned.
     */
    fun refreshAll(previous: AppUiState, supplemental: Boolean = true, origin: String = "APP", onWarningState: (AppUiState) -> Unit = {}): AppUiState {
        var current = refreshPrimary(previous, origin, onWarningState)
        if (!supplemental || !current.locationConfirmed) return current.copy(loading = false)
        val location = current.location

        // Loads and applies one product. It is saved only after apply succeeds, and per-track
        // products are never saved. Any exception is stored under the product name while the
        // remaining products still load.
        fun product(name: String, load: () -> JSONObject, apply: (JSONObject) -> Unit) {
            try {
                val raw = load()
                apply(raw)
                if (!name.startsWith("track_")) stores.saveProduct(name, raw)
            } catch (e: Exception) {
                current = current.copy(productErrors = current.productErrors + (name to (e.message ?: "Nicht verfügbar")))
            }
        }
        product("observation", { api.observation(location) }) { raw ->
            current = current.copy(observation = TwwrParsers.observation(raw))
        }
        product("forecast", { api.forecast(location) }) { raw ->
            val data = raw.optJSONObject("data")
            current = current.copy(
                forecast = TwwrParsers.forecast(raw).take(48),
                forecastFreshness = raw.optJSONObject("freshness")?.optString("state", "MISSING") ?: "MISSING",
                forecastSources = TwwrParsers.sourceCredits(data?.optJSONArray("sources")),
            )
        }
        product("mapCatalog", { api.mapCatalog() }) { raw -> current = current.copy(mapLayers = TwwrParsers.mapCatalog(raw)) }
        product("system", { api.systemStatus() }) { raw -> current = current.copy(system = TwwrParsers.system(raw)) }
        product("sources", { api.sources() }) { raw ->
            val names = raw.optJSONArray("data") ?: raw.optJSONObject("data")?.optJSONArray("sources") ?: raw.optJSONObject("data")?.optJSONArray("items")
            current = current.copy(sources = TwwrParsers.sourceCredits(names))
        }

        // Tracks are loaded only when the map catalog lists STORM_TRACKING as available.
        if (current.mapLayers.any { it.id == "STORM_TRACKING" && it.available }) {
            var indexed = emptyList<String>()
            var frameScoped = emptyList<TwwrParsers.TrackCandidate>()
            // Stays true unless the track index both loads and parses, since the apply block
            // resets it last.
            var discoveryFailed = true
            var staleFrame = false
            product("trackIndex", { api.tracks() }) { raw ->
                val ids = TwwrParsers.trackIds(raw)
                val candidates = TwwrParsers.trackCandidates(raw, location)
                frameScoped = candidates
                val inlineObjects = TwwrParsers.trackIndexHasInlineObjects(raw)
                // The frame counts as stale when the index has inline objects and IDs but no
                // candidates for this location.
                staleFrame = inlineObjects && ids.isNotEmpty() && candidates.isEmpty()
                // With inline objects in the index, only the frame-scoped candidates supply track IDs.
                indexed = if (inlineObjects) candidates.map { it.id } else ids
                discoveryFailed = false
            }
            // Snapshot track references count only while the snapshot is FRESH or AGING.
            val snapshot = stores.product("snapshot")?.takeIf { current.snapshotFreshness in setOf("FRESH", "AGING") }
            val snapshotIds = snapshot?.optJSONObject("data")?.optJSONArray("tracks")?.let { array ->
                (0 until array.length()).mapNotNull { UserPresentation.clean(array.optJSONObject(it)?.optString("trackId")) ?: (array.opt(it) as? String)?.let(UserPresentation::clean) }
            }.orEmpty()
            // A stale frame drops the warning and snapshot track references.
            val priority = if (staleFrame) emptyList() else current.warnings.mapNotNull { it.trackId } + snapshotIds
            // Order sets priority: warning references, then snapshot references, then location
            // candidates, then index IDs. distinct keeps the first occurrence, and the first 24
            // are selected.
            val listed = (priority + frameScoped.map { it.id } + indexed).distinct()
            val selected = listed.take(24)
            val byId = frameScoped.associateBy { it.id }
            val loaded = mutableListOf<TrackView>()
            var detailRequests = 0
            selected.forEach { id ->
                val inline = byId[id]?.track
                // Candidates that already carry geometry are used as they are, with no detail
                // request.
                if (inline != null && (inline.paths.isNotEmpty() || inline.areas.isNotEmpty())) { loaded += inline; return@forEach }
                detailRequests++
                product("track_$id", { api.track(id) }) { loaded += TwwrParsers.track(it, id) }
            }
            // The first matching case wins. Example: 30 listed, 24 selected, all 24 loaded and one
            // with paths gives SPATIALLY_FILTERED; with 20 listed it would be AVAILABLE.
            val discoveryState = when {
                discoveryFailed -> "DISCOVERY_FAILED"
                staleFrame -> "STALE"
                selected.isEmpty() -> "EMPTY"
                loaded.size < selected.size -> "DETAILS_PARTIAL"
                loaded.any { it.paths.isNotEmpty() || it.areas.isNotEmpty() } -> if (listed.size > 24) "SPATIALLY_FILTERED" else "AVAILABLE"
                else -> "NO_GEOMETRY"
            }
            RuntimeDiagnostics.record(appContext, "TRACK_DISCOVERY", JSONObject().put("state", discoveryState).put("listed", listed.size).put("selected", selected.size).put("loaded", loaded.size).put("detailRequests", detailRequests).put("selection", "WARNING_REFERENCES_THEN_NEAREST_SERVER_GEOMETRY"))
            current = current.copy(tracks = loaded, trackDiscoveryState = discoveryState)
        }
        stores.setString("v302LastSyncSummary", "${current.connection.state}; ${current.snapshotFreshness}; errors=${current.productErrors.keys.joinToString(", ")}")
        // The location may have changed while supplemental products loaded; warning fields
        // come from the latest primary refresh for this location.
        return synchronized(refreshLock) {
            // Checked again under the lock. If the location changed meanwhile, the supplemental
            // results are dropped and the stored state for the new location is returned.
            if (locationKey(stores.location()) != locationKey(location)) {
                initialState()
            } else {
                // A later primary refresh for the same location may have finished while products
                // loaded, so its warning fields replace the older ones. Its product errors
                // override same-named ones.
                val primary = latestPrimary?.takeIf { locationKey(it.location) == locationKey(location) }
                if (primary == null) {
                    current.copy(loading = false)
                } else {
                    current.copy(
                        connection = primary.connection,
                        snapshotFreshness = primary.snapshotFreshness,
                        warnings = primary.warnings,
                        loading = false,
                        lastError = primary.lastError,
                        productErrors = current.productErrors + primary.productErrors,
                        localWarningsIncomplete = primary.localWarningsIncomplete,
                        localActiveWarningsIncomplete = primary.localActiveWarningsIncomplete,
                        localClearUncertain = primary.localClearUncertain,
                        localWarningReasons = primary.localWarningReasons,
                        uncertainActiveCandidates = primary.uncertainActiveCandidates,
                        uncertainClearCandidates = primary.uncertainClearCandidates,
                    )
                }
            }
        }
    }

    /**
     * Reads up to 20 results from any of several response shapes. Results with missing or
     * out-of-range coordinates are skipped. Each location gets the radius of the current location,
     * and duplicates are removed.
     */
    fun search(query: String): List<SavedLocation> {
        val response = api.locations(query)
        val data = response.optJSONObject("data")
        val array = response.optJSONArray("data")
            ?: data?.optJSONArray("locations")
            ?: data?.optJSONArray("results")
            ?: data?.optJSONArray("items")
            ?: response.optJSONArray("locations")
            ?: response.optJSONArray("results")
            ?: response.optJSONArray("items")
            ?: JSONArray()
        return buildList {
            for (i in 0 until array.length().coerceAtMost(20)) {
                val item = array.optJSONObject(i) ?: continue
                val geometry = item.optJSONObject("geometry")?.takeIf { it.optString("type") == "Point" }?.optJSONArray("coordinates")
                // GeoJSON Point coordinates are ordered lon, lat, so latitude is index 1 and
                // longitude index 0.
                val lat = listOf("lat", "latitude").firstNotNullOfOrNull { k -> item.optDouble(k, Double.NaN).takeIf { it.isFinite() } } ?: geometry?.optDouble(1, Double.NaN)?.takeIf { it.isFinite() } ?: Double.NaN
                val lon = listOf("lon", "lng", "longitude").firstNotNullOfOrNull { k -> item.optDouble(k, Double.NaN).takeIf { it.isFinite() } } ?: geometry?.optDouble(0, Double.NaN)?.takeIf { it.isFinite() } ?: Double.NaN
                if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) continue
                // Falls back to a generic label when no label field holds usable text.
                val label = listOf("label", "name", "displayName", "display_name").firstNotNullOfOrNull { k -> UserPresentation.clean(item.optString(k, "")) } ?: "Suchergebnis"
                add(SavedLocation(lat, lon, label, 0f, stores.location().radiusKm))
            }
        }.distinctBy { Triple((it.lat * 100000.0).toInt(), (it.lon * 100000.0).toInt(), it.label) }.also { accepted ->
            RuntimeDiagnostics.record(appContext, "LOCATION_SEARCH", JSONObject().put("queryLength", query.trim().length).put("rawItems", array.length()).put("accepted", accepted.size).put("shape", when {
                response.optJSONArray("data") != null -> "DATA_ARRAY"
                data?.optJSONArray("locations") != null -> "DATA_LOCATIONS"
                data?.optJSONArray("results") != null -> "DATA_RESULTS"
                data?.optJSONArray("items") != null -> "DATA_ITEMS"
                else -> "OTHER"
            }))
        }
    }

    /**
     * Any failure yields a marker object instead of an exception.
     */
    fun diagnosticContext(): JSONObject = runCatching { api.diagnostics() }.getOrElse { JSONObject().put("unavailable", true) }

    /**
     * The key includes the layer frame, so a new frame never hits tiles of an old one. The method
     * checks the cache and negative entries, joins or starts a shared download, validates the
     * bytes, then caches them. Failures propagate to the caller and to every waiting caller.
     */
    fun mapTile(layer: MapLayerView, z: Int, x: Int, y: Int): ByteArray? {
        if (!layer.available || layer.delivery != "TILE") return null
        val key = "${layer.id}|${layer.frameObservedAt}|$z|$x|$y"
        val now = System.currentTimeMillis()
        synchronized(tileCache) {
            tileCache[key]?.let { return it }
            val negativeUntil = tileNegativeUntil[key] ?: 0L
            if (negativeUntil > now) return null
            // Drops an expired negative entry so the tile is requested again.
            if (negativeUntil > 0L) tileNegativeUntil.remove(key)
        }
        val future: CompletableFuture<ByteArray?>
        val leader: Boolean
        synchronized(tileInFlight) {
            val existing = tileInFlight[key]
            if (existing != null) {
                future = existing
                leader = false
            } else {
                future = CompletableFuture()
                tileInFlight[key] = future
                leader = true
            }
        }
        // Followers wait up to 15 seconds and receive the leader's bytes or null. The leader's
        // exception is rethrown, and a cause that is not an Exception is wrapped.
        if (!leader) return try {
            future.get(15, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause as? Exception ?: TwwrApiException("Gemeinsamer Kartenabruf ist fehlgeschlagen", cause = e)
        } catch (e: TimeoutException) {
            throw TwwrApiException("Gemeinsamer Kartenabruf hat das Zeitlimit überschritten", cause = e)
        }
        var acquired = false
        try {
            // The flag records that a permit is held, so finally releases only a permit that was
            // acquired, even if acquire is interrupted.
            tileSlots.acquire(); acquired = true
            // Checked again after waiting for a permit, because another leader for the same key
            // may have finished in the meantime.
            synchronized(tileCache) {
                tileCache[key]?.let { bytes -> future.complete(bytes); return bytes }
                val negativeUntil = tileNegativeUntil[key] ?: 0L
                if (negativeUntil > System.currentTimeMillis()) { future.complete(null); return null }
            }
            val bytes = api.mapTile(layer, z, x, y)
            if (bytes == null) {
                synchronized(tileCache) {
                    // An empty response is remembered for two minutes; no entry is written when
                    // the download throws.
                    tileNegativeUntil[key] = System.currentTimeMillis() + 120_000L
                    // Removes the least recently used entries until at most 256 remain.
                    while (tileNegativeUntil.size > 256) {
                        val iterator = tileNegativeUntil.entries.iterator()
                        if (iterator.hasNext()) { iterator.next(); iterator.remove() } else break
                    }
                }
                future.complete(null)
                return null
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Decodes only the header. If decoding fails, the width and height are -1 and fail the
            // range check below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) {
                RuntimeDiagnostics.record(appContext, "TILE_DECODE", JSONObject().put("layer", layer.id).put("frame", layer.frameObservedAt).put("result", "INVALID_DIMENSIONS"))
                throw TwwrApiException("Kartenbild hat ungültige Abmessungen")
            }
            val options = BitmapFactory.Options().apply {
                val largest = maxOf(bounds.outWidth, bounds.outHeight)
                // Example: a 800-pixel side gives 4, 300 gives 2 and 256 gives 1.
                inSampleSize = when {
                    largest > 512 -> 4
                    largest > 256 -> 2
                    else -> 1
                }
            }
            // A full decode proves the bytes are an image; the bitmap is recycled at once and only
            // the bytes are cached.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.recycle()
                ?: run {
                    RuntimeDiagnostics.record(appContext, "TILE_DECODE", JSONObject().put("layer", layer.id).put("frame", layer.frameObservedAt).put("result", "DECODE_FAILED"))
                    throw TwwrApiException("Kartenbild konnte nicht dekodiert werden")
                }
            RuntimeDiagnostics.record(appContext, "TILE_DECODE", JSONObject().put("layer", layer.id).put("frame", layer.frameObservedAt).put("result", "DECODED"))
            synchronized(tileCache) {
                tileCache[key] = bytes
                tileNegativeUntil.remove(key)
                // Evicts least recently used tiles until the summed size is at most 16 MiB; the
                // sum is recomputed on every pass.
                while (tileCache.values.sumOf { it.size.toLong() } > 16L * 1024L * 1024L) {
                    val iterator = tileCache.entries.iterator()
                    if (iterator.hasNext()) { iterator.next(); iterator.remove() } else break
                }
            }
            future.complete(bytes)
            return bytes
        } catch (e: Exception) {
            // Fails the shared future first, so waiting followers rethrow the same exception.
            future.completeExceptionally(e)
            RuntimeDiagnostics.record(appContext, "TILE_FAILURE", JSONObject().put("layer", layer.id).put("frame", layer.frameObservedAt).put("errorClass", e::class.java.simpleName).put("errorCode", (e as? TwwrApiException)?.errorCode).put("httpStatus", (e as? TwwrApiException)?.httpStatus ?: 0))
            throw e
        } finally {
            if (acquired) tileSlots.release()
            // Removes only this call's own future, leaving any newer download for the same key in
            // place.
            synchronized(tileInFlight) { if (tileInFlight[key] === future) tileInFlight.remove(key) }
        }
    }
}
