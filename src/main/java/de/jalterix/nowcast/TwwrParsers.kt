/*
 * Converts server JSON envelopes into the app's view data classes without any state between calls.
 * Each public entry point takes the "data" object with optJSONObject and reads fields through
 * small typed readers (text, plain, bool, number, whole, integer, count). These readers turn a
 * value of the wrong JSON type, or a non-finite number, into null. The caller then picks the
 * default or drops the entry. Track entries go through trackView, whose coordinates are checked by
 * point and lines. trackCandidates measures them against a saved location with a haversine
 * distance.
 */
package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Turns the server's JSON envelopes ({"freshness": {...}, "data": {...}}) into the view data
 * classes. Texts go through UserPresentation.clean; a missing or malformed value becomes the data
 * class default, and an entry that lacks what identifies it is skipped. Nothing here throws on
 * server data.
 */
object TwwrParsers {
    /** One track of a track index that lists its objects inline, with its distance from the location. */
    data class TrackCandidate(val id: String, val distanceKm: Double?, val track: TrackView?)

    /**
     * Freshness state and events of a snapshot. Also reads the warningState JSON TwwrRepository
     * writes back (no freshness there, so it reads "MISSING"). Malformed events are skipped.
     */
    fun snapshot(raw: JSONObject): Pair<String, List<WarningSummary>> {
        /**
         * optJSONObject and optJSONArray give null for a missing key or a value of another type,
         * and objects(null) yields an empty list, so a snapshot without data simply has no events.
         */
        val events = raw.optJSONObject("data")?.optJSONArray("events")
        /**
         * warning returns null for an event without eventId, a non-negative whole revision,
         * overallSeverity, a display object or a display title; mapNotNull drops those and keeps
         * server order for the rest.
         */
        val warnings = objects(events).mapNotNull(::warning)
        return freshness(raw) to warnings
    }

    /**
     * The snapshot's local warning status. Anything missing or malformed stays on the safe side:
     * incomplete, no clear allowed, uncertain.
     */
    fun localWarningStatus(raw: JSONObject): LocalWarningStatus {
        // An absent status becomes an empty object, so every bool read is null and the defaults
        // apply: {"data":{}} gives incomplete=true, clearAllowed=false, both uncertainty flags
        // true and both candidate counts 0.
        val status = raw.optJSONObject("data")?.optJSONObject("localWarningStatus") ?: JSONObject()
        return LocalWarningStatus(
            incomplete = bool(status, "incomplete") ?: true,
            clearAllowed = bool(status, "clearAllowed") ?: false,
            reasons = texts(status.optJSONArray("reasons")),
            activeIncomplete = bool(status, "activeIncomplete") ?: true,
            clearUncertain = bool(status, "clearUncertain") ?: true,
            uncertainActiveCandidates = count(status, "uncertainActiveCandidates"),
            uncertainClearCandidates = count(status, "uncertainClearCandidates"),
        )
    }

    /**
     * One event with its freshness. A malformed event comes back with a blank id and revision 0,
     * which never matches the event asked for, so it cannot close anything.
     */
    fun event(raw: JSONObject): Pair<String, WarningSummary> {
        // warning only runs when an event object is present; both a missing object and a rejected
        // one end in the placeholder below.
        val event = raw.optJSONObject("data")?.optJSONObject("event")?.let(::warning)
        // The placeholder's status is "" rather than the "ACTIVE" default that warning uses for a
        // parsed event without status.
        return freshness(raw) to (event ?: WarningSummary("", 0L, "", "", "", emptyList(), status = ""))
    }

    /**
     * Measurements stay null when absent so the view can tell them from zero, while the hazard
     * states fall back to "UNKNOWN" and most flags to false. generatedAt is read from the
     * freshness envelope, not from data. A sources entry may be a plain string or a credit object,
     * from which only the resolved name is kept.
     */
    fun observation(raw: JSONObject): ObservationView {
        val data = raw.optJSONObject("data") ?: JSONObject()
        val availability = data.optJSONObject("fieldAvailability")
        return ObservationView(
            freshness = freshness(raw),
            generatedAt = raw.optJSONObject("freshness")?.let { text(it, "generatedAt") } ?: "",
            observedAt = text(data, "observedAt"),
            qualityState = text(data, "qualityState"),
            temperatureC = number(data, "temperatureC"),
            apparentTemperatureC = number(data, "apparentTemperatureC"),
            visibilityMeters = number(data, "visibilityMeters"),
            rainRate = number(data, "rainRate"),
            rain5 = number(data, "rain5"),
            rain10 = number(data, "rain10"),
            rain15 = number(data, "rain15"),
            windKmh = number(data, "windKmh"),
            gustKmh = number(data, "gustKmh"),
            precipitationPhase = text(data, "precipitationPhase"),
            snowState = text(data, "snowState"),
            snowDepthCm = number(data, "snowDepthCm"),
            capeJkg = number(data, "capeJkg"),
            capeSourceAvailable = bool(data, "capeSourceAvailable"),
            capeQualificationReasons = texts(data.optJSONArray("capeQualificationReasons")),
            lightningState = text(data, "lightningState") ?: "UNKNOWN",
            hailState = text(data, "hailState") ?: "UNKNOWN",
            rotationState = text(data, "rotationState") ?: "UNKNOWN",
            estimated = bool(data, "estimated") ?: false,
            forecastSubstitutionUsed = bool(data, "forecastSubstitutionUsed") ?: false,
            sources = data.optJSONArray("sources").let { array ->
                (0 until (array?.length() ?: 0)).mapNotNull { index ->
                    (array?.opt(index) as? String)?.let(UserPresentation::clean) ?: array?.optJSONObject(index)?.let(::credit)?.name
                }
            },
            stationName = text(data, "stationName"),
            stationId = text(data, "stationId"),
            stationDistanceKm = number(data, "stationDistanceKm"),
            stationObservedAt = text(data, "stationObservedAt"),
            stationFreshness = text(data, "stationFreshness"),
            windStationName = text(data, "windStationName"),
            windStationDistanceKm = number(data, "windStationDistanceKm"),
            windObservedAt = text(data, "windObservedAt"),
            windWarningEligible = bool(data, "windWarningEligible") ?: false,
            pointDataValid = bool(data, "pointDataValid"),
            pointDataReason = text(data, "pointDataReason"),
            fieldAvailability = buildMap {
                // Only keys whose value is a JSON string are copied; numbers, booleans and nested
                // objects under fieldAvailability are skipped.
                availability?.keys()?.forEach { key -> text(availability, key)?.let { put(key, it) } }
            },
        )
    }

    /** Forecast hours in server order; an hour without validAt is skipped. */
    fun forecast(raw: JSONObject): List<ForecastHour> {
        // Unlike observation, a missing data object gives no hours at all.
        val data = raw.optJSONObject("data") ?: return emptyList()
        // The top-level model is the fallback for hours that name none; with neither, the hour's
        // model is "".
        val model = text(data, "model")
        return objects(data.optJSONArray("hours")).mapNotNull { hour ->
            val validAt = text(hour, "validAt") ?: return@mapNotNull null
            // Read once per hour; a missing object leaves weatherCodeInputs empty.
            val inputs = hour.optJSONObject("weatherCodeInputs")
            ForecastHour(
                validAt = validAt,
                temperatureC = number(hour, "temperatureC"),
                apparentTemperatureC = number(hour, "apparentTemperatureC"),
                precipitationLpm2 = number(hour, "precipitationLpm2"),
                cloudCoverPct = number(hour, "cloudCoverPct"),
                windKmh = number(hour, "windKmh"),
                gustKmh = number(hour, "gustKmh"),
                windDirectionDeg = number(hour, "windDirectionDeg"),
                weatherCode = integer(hour, "weatherCode"),
                model = text(hour, "model") ?: model ?: "",
                precipitationProbabilityPct = number(hour, "precipitationProbabilityPct"),
                thunderstormProbabilityPct = number(hour, "thunderstormProbabilityPct"),
                weatherCodeStatus = text(hour, "weatherCodeStatus"),
                weatherCodeInputs = buildMap {
                    // Only whole numbers within Int range are kept: 3.0 is stored as 3, while 3.5,
                    // "3" or 3e10 are skipped.
                    inputs?.keys()?.forEach { key -> integer(inputs, key)?.let { put(key, it) } }
                },
                displayWeatherCode = integer(hour, "displayWeatherCode"),
                displayWeatherText = text(hour, "displayWeatherText"),
                capeJkg = number(hour, "capeJkg"),
            )
        }
    }

    /** Credits from objects (or plain name strings); an entry without any name is skipped. */
    fun sourceCredits(array: JSONArray?): List<SourceCredit> =
        (0 until (array?.length() ?: 0)).mapNotNull { index ->
            (array?.opt(index) as? String)?.let(UserPresentation::clean)?.let { SourceCredit(it) }
                ?: array?.optJSONObject(index)?.let(::credit)
        }

    /** Map layers; a layer without id is skipped, one without "available": true is unavailable. */
    fun mapCatalog(raw: JSONObject): List<MapLayerView> =
        objects(raw.optJSONObject("data")?.optJSONArray("layers")).mapNotNull { layer ->
            val id = text(layer, "id") ?: return@mapNotNull null
            // tileTemplate and the auth fields go through plain, so they are trimmed but not
            // cleaned; tileAuth is null when any of its required fields is missing.
            MapLayerView(
                id = id,
                available = bool(layer, "available") ?: false,
                reason = text(layer, "reason"),
                delivery = text(layer, "delivery") ?: "",
                tileTemplate = plain(layer, "tileTemplate"),
                tileAuth = layer.optJSONObject("tileAuth")?.let(::tileAuth),
                frameObservedAt = text(layer, "frameObservedAt"),
                warningRights = bool(layer, "warningRights"),
                attribution = text(layer, "attribution"),
                attributionUrl = text(layer, "attributionUrl"),
                unit = text(layer, "unit"),
                resolution = text(layer, "resolution"),
                warningDecision = bool(layer, "warningDecision") ?: false,
                frames = texts(layer.optJSONArray("frames")),
                legend = objects(layer.optJSONArray("legend")).mapNotNull { entry ->
                    val label = text(entry, "label") ?: return@mapNotNull null
                    // An entry needs both label and color; the return inside the argument skips
                    // the entry when color is absent.
                    LegendEntry(label, text(entry, "color") ?: return@mapNotNull null)
                },
                cloudObservedAt = text(layer, "cloudObservedAt"),
                lightningObservedAt = text(layer, "lightningObservedAt"),
            )
        }

    /**
     * Every status text defaults to "UNKNOWN", while software and contract versions default to "".
     */
    fun system(raw: JSONObject): SystemView {
        val data = raw.optJSONObject("data") ?: JSONObject()
        // Read once and used twice: as the shown schemaVersion and for the support check below.
        val schema = ApiSchema.declaredVersion(raw)
        return SystemView(
            overall = text(data, "overall") ?: "UNKNOWN",
            warning = text(data, "warning") ?: "UNKNOWN",
            publication = text(data, "publication") ?: "UNKNOWN",
            maps = text(data, "maps") ?: "UNKNOWN",
            tracking = text(data, "tracking") ?: "UNKNOWN",
            softwareVersion = text(data, "softwareVersion") ?: "",
            contractVersion = ContractCompatibility.declaredVersion(raw) ?: "",
            schemaVersion = schema ?: "UNKNOWN",
            // Null when the server declares no schema, which differs from a declared unsupported one.
            schemaSupportedByApp = schema?.let(SchemaCompatibility::isSupported),
            weatherWarningsMayBeIncomplete = bool(data, "weatherWarningsMayBeIncomplete"),
            trackingWarningRights = bool(data, "trackingWarningRights") ?: false,
            mapWarningDecisionDependency = bool(data, "mapWarningDecisionDependency") ?: false,
            unavailableMapLayers = texts(data.optJSONArray("unavailableMapLayers")),
        )
    }

    /** Every track id of the index, plain strings and inline objects alike, in index order. */
    fun trackIds(raw: JSONObject): List<String> {
        // A string entry is taken as the id itself, and an object gives its trackId or else its
        // id. distinct keeps the first occurrence, so ["a", {"id":"a"}, "b"] gives [a, b].
        val tracks = raw.optJSONObject("data")?.optJSONArray("tracks")
        return (0 until (tracks?.length() ?: 0)).mapNotNull { index ->
            (tracks?.opt(index) as? String)?.let(UserPresentation::clean)
                ?: tracks?.optJSONObject(index)?.let(::trackId)
        }.distinct()
    }

    /**
     * The index's inline track objects near the location: those within the location's map radius,
     * and those without any position (their distance is unknown). Nearest first, ties by id.
     */
    fun trackCandidates(raw: JSONObject, location: SavedLocation): List<TrackCandidate> =
        objects(raw.optJSONObject("data")?.optJSONArray("tracks")).mapNotNull { item ->
            val id = trackId(item) ?: return@mapNotNull null
            // The view built here both supplies the points for the distance and is kept as the
            // candidate's track.
            val track = trackView(item, id)
            // The distance uses the centroid and every path and area point; impact corridors and
            // projection points are not considered.
            val points = listOfNotNull(track.currentCentroid) + track.paths.flatten() + track.areas.flatten()
            // Smallest distance to any point, or null when the track has no valid point at all.
            val distance = points.minOfOrNull { distanceKm(location.lat, location.lon, it.lat, it.lon) }
            // With radiusKm 25, a track whose nearest point is 30 km away is dropped, one at
            // exactly 25 km is kept, and one with null distance is always kept.
            if (distance != null && distance > location.radiusKm) null else TrackCandidate(id, distance, track)
        }.sortedWith(TrackCandidateTieBreakComparator(TrackCandidateDistanceComparator()))

    /**
     * True as soon as one entry is an object; a missing array, an empty one or one holding only id
     * strings gives false.
     */
    fun trackIndexHasInlineObjects(raw: JSONObject): Boolean {
        val tracks = raw.optJSONObject("data")?.optJSONArray("tracks") ?: return false
        return (0 until tracks.length()).any { tracks.optJSONObject(it) != null }
    }

    /** Track detail; a missing track gives an empty view whose defaults never show a projection. */
    fun track(raw: JSONObject, id: String): TrackView =
        raw.optJSONObject("data")?.optJSONObject("track")?.let { trackView(it, id) } ?: TrackView(id, emptyList())

    /**
     * Each of the five required values ends parsing with null when absent. A revision of 2.0
     * passes, while -1, 2.5 or "2" do not. knownHazards keeps only the hazards that
     * KnownHazard.fromWire maps, de-duplicated in first-seen order by the LinkedHashSet.
     */
    private fun warning(event: JSONObject): WarningSummary? {
        val eventId = text(event, "eventId") ?: return null
        val revision = whole(event, "revision")?.takeIf { it >= 0L } ?: return null
        val severity = text(event, "overallSeverity") ?: return null
        val display = event.optJSONObject("display") ?: return null
        val title = text(display, "title") ?: return null
        val hazards = texts(event.optJSONArray("hazards"))
        return WarningSummary(
            eventId = eventId,
            revision = revision,
            severity = severity,
            title = title,
            body = text(display, "body") ?: "",
            hazards = hazards,
            knownHazards = hazards.mapNotNullTo(LinkedHashSet(), KnownHazard::fromWire),
            status = text(event, "status") ?: "ACTIVE",
            issuedAt = text(event, "issuedAt"),
            validUntil = text(event, "validUntil"),
            speech = event.optJSONObject("speech")?.let { text(it, "warning") } ?: "",
            changeKind = text(event, "changeKind") ?: "",
            sources = sourceCredits(event.optJSONArray("sources")),
            trackId = event.optJSONObject("trackingRef")?.let { text(it, "trackId") },
            validUntilPolicy = text(event, "validUntilPolicy"),
        )
    }

    /**
     * The display name is the first present of name, providerName, attributionText and
     * productName; without any of them there is no credit.
     */
    private fun credit(item: JSONObject): SourceCredit? {
        val attribution = text(item, "attributionText")
        // url prefers attributionUrl over url.
        val name = text(item, "name") ?: text(item, "providerName") ?: attribution ?: text(item, "productName") ?: return null
        return SourceCredit(
            name = name,
            url = text(item, "attributionUrl") ?: text(item, "url"),
            usageState = text(item, "usageState"),
            providerName = text(item, "providerName"),
            productName = text(item, "productName"),
            attributionText = attribution,
        )
    }

    /**
     * A return inside a constructor argument makes the whole auth null when mode, algorithm,
     * sessionToken or expiresAtEpoch is missing; only signatureInput has a default, "".
     */
    private fun tileAuth(auth: JSONObject): MapTileAuth? = MapTileAuth(
        mode = plain(auth, "mode") ?: return null,
        algorithm = plain(auth, "algorithm") ?: return null,
        sessionToken = plain(auth, "sessionToken") ?: return null,
        expiresAtEpoch = whole(auth, "expiresAtEpoch") ?: return null,
        signatureInput = plain(auth, "signatureInput") ?: "",
    )

    /**
     * trackId wins over id when an object carries both.
     */
    private fun trackId(item: JSONObject): String? = text(item, "trackId") ?: text(item, "id")

    /**
     * The id comes from the caller rather than from the item, so a detail view keeps the id that
     * was asked for. cellRadiusKm falls back to 1.5 when it is missing, zero or negative, and the
     * rights flags fall back to true.
     */
    private fun trackView(item: JSONObject, id: String): TrackView = TrackView(
        id = id,
        paths = lines(item.optJSONArray("paths")),
        areas = lines(item.optJSONArray("areas")),
        impactCorridors = lines(item.optJSONArray("impactCorridors")),
        projections = objects(item.optJSONArray("projections")).mapNotNull { projection ->
            val lead = whole(projection, "leadMinutes")?.takeIf { it in 0..Int.MAX_VALUE } ?: return@mapNotNull null
            // A projection needs a whole leadMinutes from 0 up to Int.MAX_VALUE and a valid point;
            // otherwise it is skipped, so toInt below cannot overflow.
            val point = point(projection.opt("point")) ?: return@mapNotNull null
            // A negative uncertainty radius is treated as unknown (null) rather than rejecting the
            // projection.
            TrackProjection(lead.toInt(), point, number(projection, "uncertaintyRadiusKm")?.takeIf { it >= 0.0 })
        }.sortedWith(LeadMinutesComparator()),
        projectionRole = text(item, "projectionRole"),
        projectionVersion = integer(item, "projectionVersion"),
        // Only an explicit false takes away warning rights; in doubt they stay, which hides projections.
        projectionWarningRights = bool(item, "projectionWarningRights") ?: true,
        warningRights = bool(item, "warningRights") ?: true,
        currentCentroid = point(item.opt("currentCentroid")),
        speedKmh = number(item, "speedKmh"),
        directionDeg = number(item, "directionDeg"),
        pathRole = text(item, "pathRole"),
        trackingState = text(item, "trackingState"),
        trackQuality = text(item, "trackQuality"),
        trend = text(item, "trend"),
        observedAt = text(item, "observedAt"),
        intensity = text(item, "intensity"),
        intensityColor = text(item, "intensityColor"),
        intensityValue = number(item, "intensityValue"),
        cellRadiusKm = number(item, "cellRadiusKm")?.takeIf { it > 0.0 } ?: 1.5,
        observedHistoryPath = bool(item, "observedHistoryPath") ?: false,
    )

    /** Lists of points; invalid points are dropped, and a line left without points with them. */
    private fun lines(array: JSONArray?): List<List<GeoPoint>> =
        (0 until (array?.length() ?: 0)).mapNotNull { index ->
            val line = array?.optJSONArray(index) ?: return@mapNotNull null
            (0 until line.length()).mapNotNull { point(line.opt(it)) }.takeIf { it.isNotEmpty() }
        }

    /** A point as [lon, lat] (GeoJSON order) or {"lon": .., "lat": ..}; out of range gives null. */
    private fun point(value: Any?): GeoPoint? {
        // Both branches must assign lon and lat before the checks, which is why they are declared
        // without initial values.
        val lon: Double?
        val lat: Double?
        when (value) {
            is JSONArray -> { lon = (value.opt(0) as? Number)?.toDouble(); lat = (value.opt(1) as? Number)?.toDouble() }
            is JSONObject -> { lon = number(value, "lon"); lat = number(value, "lat") }
            else -> return null
        }
        // Array entries must be JSON numbers, so ["8.5", "50.1"] is rejected, as is NaN or an
        // infinite value.
        if (lon == null || lat == null || !lon.isFinite() || !lat.isFinite()) return null
        // Because arrays are read as [lon, lat], a swapped [50.1, 120.0] fails here with latitude
        // 120.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return GeoPoint(lon, lat)
    }

    /** Great-circle distance in kilometres (haversine). */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Coordinate differences are converted to radians before the half-angle sines.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // 6371.0088 km is the mean Earth radius. The min keeps rounding from pushing sqrt(a) just
        // above 1 for nearly antipodal points, which would make asin return NaN.
        return 2 * 6371.0088 * asin(min(1.0, sqrt(a)))
    }

    /**
     * A missing envelope or state reads as "MISSING", which is also what the warningState JSON
     * written back by the repository yields.
     */
    private fun freshness(raw: JSONObject): String =
        raw.optJSONObject("freshness")?.let { text(it, "state") } ?: "MISSING"

    /**
     * Non-object entries such as strings or numbers are skipped, so the result may be shorter than
     * the array.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    /** Cleaned strings of an array; other entries are skipped. */
    private fun texts(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).mapNotNull { (array?.opt(it) as? String)?.let(UserPresentation::clean) }

    /**
     * Only genuine JSON strings count; a number such as 5 under a text key gives null, not "5".
     */
    private fun text(obj: JSONObject, key: String): String? = (obj.opt(key) as? String)?.let(UserPresentation::clean)

    /** Tokens and templates are passed on as sent, only trimmed. */
    private fun plain(obj: JSONObject, key: String): String? = (obj.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Only JSON booleans count, so the string "true" or the number 1 reads as null and the
     * caller's default applies.
     */
    private fun bool(obj: JSONObject, key: String): Boolean? = obj.opt(key) as? Boolean

    /**
     * Integers and decimals both become Double; NaN and infinities give null.
     */
    private fun number(obj: JSONObject, key: String): Double? = (obj.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /** A whole number; 3.0 counts, 3.5 or "3" do not. */
    private fun whole(obj: JSONObject, key: String): Long? = when (val value = obj.opt(key)) {
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble().takeIf { it.isFinite() && it == Math.floor(it) && kotlin.math.abs(it) < 9.0e15 }?.toLong()
        else -> null
    }

    /**
     * A whole value outside Int range gives null: 3e9 passes whole as 3000000000 and is then
     * rejected here.
     */
    private fun integer(obj: JSONObject, key: String): Int? = whole(obj, key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

    /**
     * Missing or non-whole values count as 0 and negative ones are raised to 0, so -4 becomes 0.
     */
    private fun count(obj: JSONObject, key: String): Int = integer(obj, key)?.coerceAtLeast(0) ?: 0
}
