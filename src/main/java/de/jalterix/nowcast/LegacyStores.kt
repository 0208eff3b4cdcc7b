/*
 * Keeps the app's persisted state in two private SharedPreferences files: one for user settings,
 * the warning location and first-run flags, the other for server data such as snapshots, warning
 * state, the event ledger, credentials, capabilities and connection status. Readers fall back to
 * defaults or clamp values, so callers get in-range results even when keys are missing. Multi-key
 * writes go through one editor so they land together. Writes that must persist use commit() and
 * throw IllegalStateException through check on failure. Credential access is serialized on one
 * shared lock and guarded by a generation counter that each credential rewrite increments.
 */
package de.jalterix.nowcast

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LegacyStores(private val context: Context) {
    /**
     * User settings, location and setup flags live here; server-related state lives in
     * serverPrefs, and diagnosticSettings reads only this file.
     */
    private val appPrefs: SharedPreferences = context.getSharedPreferences("jalterix", Context.MODE_PRIVATE)
    private val serverPrefs: SharedPreferences = context.getSharedPreferences("twwr_server_v2", Context.MODE_PRIVATE)

    /**
     * Runs the classification once: after either flag is written, later calls return at once.
     * Existing installs are marked completed with a migration decision, so needsFirstRunSetup
     * stays false for them. New installs are marked started, so needsFirstRunSetup becomes true.
     */
    fun initializeFirstRunState() {
        if (appPrefs.contains("v313SetupStarted") || appPrefs.getBoolean("v313SetupCompleted", false)) return
        val existing = FirstRunPolicy.isExistingInstallation(
            hasLocation(),
            appPrefs.contains("monitoring"),
            serverPrefs.contains("installationId") || serverPrefs.contains("installationToken")
        )
        appPrefs.edit()
            .putBoolean(if (existing) "v313SetupCompleted" else "v313SetupStarted", true)
            .putString("v313SetupDecision", if (existing) "MIGRATED_EXISTING_INSTALLATION" else "STARTED")
            .apply()
    }

    /**
     * True only after initializeFirstRunState marked a new install as started and before
     * completeFirstRunSetup runs.
     */
    fun needsFirstRunSetup(): Boolean = appPrefs.getBoolean("v313SetupStarted", false) &&
        !appPrefs.getBoolean("v313SetupCompleted", false)

    /**
     * Sets both flags, so setup counts as done even if initializeFirstRunState never ran. The
     * decision is cut to 60 characters.
     */
    fun completeFirstRunSetup(decision: String) = appPrefs.edit()
        .putBoolean("v313SetupStarted", true)
        .putBoolean("v313SetupCompleted", true)
        .putString("v313SetupDecision", decision.take(60))
        .apply()

    /**
     * Coordinates are stored as the raw bits of a Double in a Long key, because SharedPreferences
     * has no double type.
     */
    fun hasLocation(): Boolean {
        // The contains checks matter because the fallback bits 0 decode to 0.0, which would pass
        // the range check below.
        if (!appPrefs.contains("lat") || !appPrefs.contains("lon")) return false
        val latitude = Double.fromBits(appPrefs.getLong("lat", 0))
        val longitude = Double.fromBits(appPrefs.getLong("lon", 0))
        return latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0
    }

    /**
     * require throws IllegalArgumentException for NaN, infinite or out-of-range values, so nothing
     * is written. A blank label becomes the default label. The mode flag decides whether
     * saveAutomaticLocation may later overwrite these coordinates.
     */
    fun saveLocation(lat: Double, lon: Double, label: String, automatic: Boolean = false) {
        require(lat.isFinite() && lat in -90.0..90.0)
        require(lon.isFinite() && lon in -180.0..180.0)
        appPrefs.edit()
            .putLong("lat", lat.toBits())
            .putLong("lon", lon.toBits())
            .putString("label", label.trim().take(80).ifBlank { "Mein Warnort" })
            .putString("locationMode", if (automatic) "automatic" else "manual")
            .apply()
    }

    /**
     * Each layer has its own "v3Layer_" key. If the key is missing, PRECIPITATION and
     * STORM_TRACKING default on, CLOUD_LIGHTNING takes the "lightningLayer" value (default true),
     * and DOPPLER defaults off. A stored opacity of 0.05 reads as 0.10.
     */
    fun settings(): UserSettings = UserSettings(
        bool("monitoring", false), bool("voiceAlerts", true),
        bool("reduceMotion", false), string("v3Theme", "system"),
        string("v3TemperatureUnit", "C"), string("v3WindUnit", "kmh"),
        setOf("PRECIPITATION", "STORM_TRACKING", "CLOUD_LIGHTNING", "DOPPLER")
            .filterTo(mutableSetOf()) { bool("v3Layer_$it", it == "PRECIPITATION" || it == "STORM_TRACKING" || (it == "CLOUD_LIGHTNING" && bool("lightningLayer", true))) },
        appPrefs.getFloat("v3OverlayOpacity", 0.72f).coerceIn(0.10f, 1f),
        leadMinutes()
    )

    fun bool(key: String, fallback: Boolean) = appPrefs.getBoolean(key, fallback)
    /**
     * The elvis covers a null return, so callers always get a non-null string.
     */
    fun string(key: String, fallback: String) = appPrefs.getString(key, fallback) ?: fallback
    fun integer(key: String, fallback: Int) = appPrefs.getInt(key, fallback)
    fun long(key: String, fallback: Long) = appPrefs.getLong(key, fallback)
    fun setLong(key: String, value: Long) { appPrefs.edit().putLong(key, value).apply() }
    fun automaticLocation() = string("locationMode", "manual") == "automatic"

    /**
     * Does nothing in manual mode. Otherwise it writes coordinates, accuracy and fix time in one
     * edit and leaves the label and mode unchanged.
     */
    fun saveAutomaticLocation(location: Location) {
        if (!automaticLocation()) return
        appPrefs.edit()
            .putLong("lat", location.latitude.toBits())
            .putLong("lon", location.longitude.toBits())
            .putFloat("accuracy", location.accuracy)
            .putLong("locationUpdatedAt", location.time)
            .apply()
    }

    fun setBool(key: String, value: Boolean) { appPrefs.edit().putBoolean(key, value).apply() }
    fun setString(key: String, value: String) { appPrefs.edit().putString(key, value).apply() }
    fun setInt(key: String, value: Int) { appPrefs.edit().putInt(key, value).apply() }
    /**
     * Clamped to the same 0.1 to 1 range that settings() applies on read.
     */
    fun setOpacity(value: Float) { appPrefs.edit().putFloat("v3OverlayOpacity", value.coerceIn(0.1f, 1f)).apply() }
    /**
     * Malformed stored JSON yields an empty array instead of an exception.
     */
    fun savedLocations(): JSONArray = runCatching { JSONArray(string("savedLocations", "[]")) }.getOrDefault(JSONArray())

    /**
     * Adds the current location() unless an entry has exactly equal lat and lon. Equality is exact
     * on Doubles, so coordinates differing in the last bit count as a new favorite. Entries
     * missing lat or lon read as NaN and never match.
     */
    fun saveFavorite() {
        val location = location()
        val favorites = savedLocations()
        for (index in 0 until favorites.length()) {
            val item = favorites.optJSONObject(index)
            if (item != null && item.optDouble("lat") == location.lat && item.optDouble("lon") == location.lon) return
        }
        favorites.put(JSONObject().put("lat", location.lat).put("lon", location.lon).put("label", location.label))
        setString("savedLocations", favorites.toString())
    }

    /**
     * A missing key reads as the empty string, which JSONObject rejects, so both missing and
     * malformed products return null.
     */
    fun product(name: String): JSONObject? =
        runCatching { JSONObject(serverPrefs.getString("v302_$name", "") ?: "") }.getOrNull()
    fun saveProduct(name: String, value: JSONObject) =
        serverPrefs.edit().putString("v302_$name", value.toString()).apply()

    fun eventLedger(): JSONObject = product("eventLedger") ?: JSONObject()
    /**
     * Uses commit with check, unlike saveProduct, so a failed write throws instead of being lost
     * silently.
     */
    fun saveEventLedger(value: JSONObject) {
        check(serverPrefs.edit().putString("v302_eventLedger", value.toString()).commit()) {
            "Zustellverzeichnis konnte nicht gesichert werden"
        }
    }

    /**
     * Prefers the server-file value and falls back to a key of the same name in the app file.
     */
    fun snapshotLocation(): String =
        serverPrefs.getString("v302SnapshotLocation", null) ?: string("v302SnapshotLocation", "")

    // Revisions only belong to the location the stored snapshot was taken for.
    fun eventRevisions(locationKey: String): JSONObject =
        if (snapshotLocation() == locationKey) product("eventRevisions") ?: JSONObject() else JSONObject()

    /**
     * All keys go through one editor and one commit, so snapshot, warning state, revisions and
     * location key persist together or not at all. The snapshot is written under "snapshot" for
     * cachedSnapshot and under "v302_snapshot" for product("snapshot"). The location key is what
     * eventRevisions later compares against.
     */
    fun saveWarningTransaction(
        snapshot: JSONObject,
        warningState: JSONObject,
        revisions: JSONObject,
        locationKey: String
    ) {
        val committed = serverPrefs.edit()
            .putString("snapshot", snapshot.toString())
            .putString("v302_snapshot", snapshot.toString())
            .putString("v302_warningState", warningState.toString())
            .putString("v302_eventRevisions", revisions.toString())
            .putString("v302SnapshotLocation", locationKey)
            .putLong("snapshotSavedAt", System.currentTimeMillis())
            .commit()
        check(committed) { "Warnzustand konnte nicht dauerhaft gespeichert werden" }
    }

    /**
     * Copies only the listed keys that exist in the app file, with their stored types. Absent keys
     * are left out, and nothing from serverPrefs is included.
     */
    fun diagnosticSettings(): JSONObject = JSONObject().apply {
        for (key in listOf(
            "monitoring", "voiceAlerts", "reduceMotion", "leadMinutes",
            "mapRadiusKm", "minSeverity", "alarmVolume", "rain", "snow", "hail",
            "thunderstorm", "tornado", "strongGusts", "storm", "heat", "cold",
            "toneNotice", "tonePrewarning", "tonePrecipitation", "toneThunderHail", "toneWindStorm", "toneTornado", "toneViolet",
            "v304TileRetryNotBefore", "v304LastTileErrorCode", "v304AlarmMapEvidence", "v3Theme", "v3TemperatureUnit",
            "v3WindUnit", "locationMode", "locationUpdatedAt", "v302MonitorStatus", "v302LocationStatus",
            "v302AudioStatus", "v302MonitorError", "v302MonitorAttemptAt", "v302NextMonitorAt", "v302ArchiveStatus",
            "v302OutboxStatus", "v302FeedbackStatus", "v303MonitorSuccessAt", "v303MonitorStopReason",
            "v313SetupCompleted", "v313SetupDecision", "v313UpdateCheckedAt", "v313UpdateStatus", "v302LastHttpStatus",
            "v302LastApiErrorCode", "v302LastRequestId"
        )) appPrefs.all[key]?.let { put(key, it) }
    }
    /**
     * Default coordinates apply only when lat or lon is missing. Stored values are clamped,
     * accuracy is floored at 0, and the radius is kept to 1..100, so a stored radius of 250 reads
     * as 100.
     */
    fun location(): SavedLocation {
        val hasStoredLocation = appPrefs.contains("lat") && appPrefs.contains("lon")
        // Falls back to fixed default coordinates when no location has been stored yet.
        return SavedLocation(
            lat = (if (hasStoredLocation) Double.fromBits(appPrefs.getLong("lat", 0L)) else 50.725)
                .coerceIn(-90.0, 90.0),
            lon = (if (hasStoredLocation) Double.fromBits(appPrefs.getLong("lon", 0L)) else 7.555)
                .coerceIn(-180.0, 180.0),
            label = appPrefs.getString("label", "Mein Standort") ?: "Mein Standort", accuracyMeters = appPrefs.getFloat("accuracy", 0f).coerceAtLeast(0f),
            radiusKm = appPrefs.getInt("mapRadiusKm", 20).coerceIn(1, 100)
        )
    }
    /**
     * A stored value of 2 reads as 5 and 45 reads as 30; the default is 10.
     */
    fun leadMinutes() = appPrefs.getInt("leadMinutes", 10).coerceIn(5, 30)

    /**
     * A blank or missing value gives null through takeIf, and parse errors are caught and also
     * give null.
     */
    fun cachedSnapshot(): JSONObject? = try {
        serverPrefs.getString("snapshot", "")?.takeIf(String::isNotBlank)?.let(::JSONObject)
    } catch (e: Exception) {
        null
    }

    /**
     * Uses apply and updates only "snapshot" and its timestamp, leaving v302_snapshot and the
     * snapshot location key as they were.
     */
    fun saveSnapshot(envelope: JSONObject) {
        serverPrefs.edit()
            .putString("snapshot", envelope.toString())
            .putLong("snapshotSavedAt", System.currentTimeMillis())
            .apply()
    }
    fun installationId() = serverPrefs.getString("installationId", "") ?: ""
    fun installationToken() = serverPrefs.getString("installationToken", "") ?: ""

    fun pushSigningSecret() = serverPrefs.getString("pushSigningSecret", "") ?: ""

    fun savePushSigningSecret(value: String) {
        // Accepts 32 to 256 characters with no whitespace; otherwise IllegalArgumentException is
        // thrown before anything is written.
        require(value.length in 32..256 && value.none(Char::isWhitespace))
        check(
            serverPrefs.edit()
                .putString("pushSigningSecret", value)
                .commit()
        ) { "Push-Signaturschlüssel konnte nicht gesichert werden" }
    }

    fun clearPushSigningSecret() {
        check(serverPrefs.edit().remove("pushSigningSecret").commit())
    }

    /**
     * A point-in-time copy of the credential keys, read together under the lock.
     */
    data class Credentials(
        val id: String,
        val token: String,
        val expiresAt: Long,
        val rotateAt: Long,
        val generation: Long,
        val state: String,
        val rotationPending: Boolean
    )

    /**
     * JVM monitors are reentrant, so the save methods can call this while already holding
     * credentialLock.
     */
    fun credentials(): Credentials = synchronized(credentialLock) {
        Credentials(
            installationId(),
            installationToken(),
            serverPrefs.getLong("tokenExpiresAtMillis", 0),
            serverPrefs.getLong("tokenRotateAtMillis", 0),
            serverPrefs.getLong("credentialGeneration", 0),
            serverPrefs.getString("credentialState", "READY") ?: "READY",
            serverPrefs.getBoolean("rotationPending", false)
        )
    }

    /**
     * Optimistic concurrency: the caller passes the generation it read before fetching, and any
     * rewrite in between makes check throw. Instant.parse needs an ISO-8601 instant such as one
     * ending in "Z" and throws DateTimeParseException otherwise. A successful write increments the
     * generation and resets the state to READY.
     */
    fun saveCredentials(id: String, token: String, expiresAt: String, expectedGeneration: Long) = synchronized(credentialLock) {
        val current = credentials()
        check(current.generation == expectedGeneration) { "Serveranbindung wurde während des Abrufs geändert" }
        require(id.matches(Regex("[A-Za-z0-9_.:-]{1,160}")) && token.length in 1..8192 && token.none(Char::isWhitespace))
        val expiresAtMillis = Instant.parse(expiresAt).toEpochMilli()
        val rotateAtMillis = TokenLifecyclePolicy.rotationDueAt(System.currentTimeMillis(), expiresAtMillis)
        check(
            serverPrefs.edit()
                .putString("installationId", id)
                .putString("installationToken", token)
                .putString("tokenExpiresAt", expiresAt)
                .putLong("tokenExpiresAtMillis", expiresAtMillis)
                .putLong("tokenRotateAtMillis", rotateAtMillis)
                .putLong("credentialGeneration", current.generation + 1)
                .putString("credentialState", "READY")
                .putBoolean("rotationPending", false)
                .commit()
        ) { "Zugangsdaten konnten nicht gesichert werden" }
    }

    fun setCredentialState(
        state: String,
        expectedGeneration: Long,
        pending: Boolean = false
    ) = synchronized(credentialLock) {
        val current = credentials()
        // Returns without writing if the generation changed. It also returns when asked to set
        // READY while the current state is something else, so this method cannot move a credential
        // back to READY. It never changes the generation.
        if (current.generation != expectedGeneration ||
            state == "READY" &&
            current.state != state
        ) return@synchronized
        check(
            serverPrefs.edit()
                .putString("credentialState", state)
                .putBoolean("rotationPending", pending)
                .commit()
        ) { "Zugangsstatus konnte nicht gesichert werden" }
    }

    /**
     * Empties id and token instead of removing them, so serverPrefs.contains("installationId")
     * stays true afterwards. Incrementing the generation makes any pending saveCredentials with
     * the old generation fail. A fresh idempotency key is stored and the push secret is dropped in
     * the same commit.
     */
    fun beginNewInstallation() = synchronized(credentialLock) {
        val current = credentials()
        check(
            serverPrefs.edit()
                .putString("installationId", "")
                .putString("installationToken", "")
                .putString("tokenExpiresAt", "")
                .putLong("tokenExpiresAtMillis", 0)
                .putLong("tokenRotateAtMillis", 0)
                .putLong("credentialGeneration", current.generation + 1)
                .putString("credentialState", "READY")
                .putBoolean("rotationPending", false)
                .putString("idempotencyKey", UUID.randomUUID().toString())
                .remove("pushSigningSecret")
                .commit()
        ) { "Neue Serveranbindung konnte nicht vorbereitet werden" }
    }

    /**
     * Replaces the whole stored set and records when it was checked.
     */
    fun saveServerCapabilities(capabilities: Set<String>) {
        check(
            serverPrefs.edit()
                .putStringSet("serverCapabilities", capabilities)
                .putLong("capabilitiesCheckedAt", System.currentTimeMillis())
                .commit()
        )
    }

    /**
     * Exact string match against the last saved set; false when none was saved.
     */
    fun supports(capability: String) =
        serverPrefs.getStringSet("serverCapabilities", emptySet())?.contains(capability) == true

    /**
     * Reports only whether an id exists, never the id or token.
     */
    fun credentialSummary() = credentials().let {
        JSONObject()
            .put("state", it.state)
            .put("hasInstallation", it.id.isNotBlank())
            .put("expiresAtMillis", it.expiresAt)
            .put("rotateAtMillis", it.rotateAt)
            .put("rotationPending", it.rotationPending)
            .put("generation", it.generation)
    }

    /**
     * Writes outside credentialLock with apply and does not touch the generation. Values are cut
     * to 160 and 2048 characters.
     */
    fun saveInstallation(id: String, token: String) {
        serverPrefs.edit().putString("installationId", id.take(160))
            .putString("installationToken", token.take(2048))
            .apply()
    }
    /**
     * Holding the lock ensures concurrent first callers share one generated UUID. A stored value
     * that fails WriteContractPolicy.isUuid throws IllegalArgumentException instead of being
     * replaced.
     */
    fun idempotencyKey() = synchronized(credentialLock) {
        var value = serverPrefs.getString("idempotencyKey", "").orEmpty()
        if (value.isBlank()) {
            value = UUID.randomUUID().toString()
            check(serverPrefs.edit().putString("idempotencyKey", value).commit())
        } else {
            require(WriteContractPolicy.isUuid(value)) {
                "Installationsschlüssel ist keine UUID"
            }
        }
        value
    }

    fun connection(): ConnectionInfo = ConnectionInfo(
        serverPrefs.getString("connectionState", "UNKNOWN") ?: "UNKNOWN",
        serverPrefs.getString("connectionDetail", "Noch keine Serverprüfung") ?: "Noch keine Serverprüfung",
        serverPrefs.getLong("lastSuccessAt", 0)
    )

    /**
     * The inner apply is Kotlin's scope function on the editor; the outer one is Editor.apply.
     * lastSuccessAt moves only on success, while lastAttemptAt moves every time.
     */
    fun saveConnection(state: String, detail: String, success: Boolean) {
        val now = System.currentTimeMillis()
        serverPrefs.edit()
            .putString("connectionState", state.take(40))
            .putString("connectionDetail", detail.take(320))
            .putLong("lastAttemptAt", now)
            .apply { if (success) putLong("lastSuccessAt", now) }
            .apply()
    }

    /**
     * The lock lives in the companion, so separate LegacyStores instances also serialize
     * credential access.
     */
    companion object {
        // Guards all reads and writes of the installation credentials.
        private val credentialLock = Any()
    }
}
