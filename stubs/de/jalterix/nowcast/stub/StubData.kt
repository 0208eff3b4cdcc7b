/*
 * Stand-in (not app code): the data side of the TWWR warning server's replacement (StubServer.kt).
 * It replaces the server's warning, observation, forecast, map-catalog, track, place-search and
 * status products; each answer is computed from the request and the files in stubs/data/:
 * events.json (areas and revisions), places.json, stations.json, forecast.json, layers.json,
 * tracks.json, sources.json and server.json. Times in the files are minutes relative to the
 * server's start, so a run always sees current warnings. An entry marked "heldBack" (a later
 * revision of an event, a coming release) counts only once the test control has published it.
 */
package de.jalterix.nowcast.stub

import java.io.File
import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal class StubData(dir: File = File("stubs/data")) {
    val server = JSONObject(File(dir, "server.json").readText())
    private val events = objects(JSONArray(File(dir, "events.json").readText()))
    private val places = objects(JSONArray(File(dir, "places.json").readText()))
    private val stations = objects(JSONArray(File(dir, "stations.json").readText()))
    private val forecast = JSONObject(File(dir, "forecast.json").readText())
    val layers = objects(JSONArray(File(dir, "layers.json").readText()))
    private val tracks = objects(JSONArray(File(dir, "tracks.json").readText()))
    private val sources = JSONArray(File(dir, "sources.json").readText())

    /** Minute zero of the relative times in the files. */
    private val epoch: Instant = Instant.now().truncatedTo(ChronoUnit.MINUTES)

    /** (freshness, data) of a GET product, or null for an unknown path. */
    fun product(r: StubRequest, parts: List<String>): Pair<JSONObject?, JSONObject>? {
        val now = Instant.now()
        return when {
            r.path == "/warnings/snapshot" -> fresh(now) to snapshot(r, now)
            parts.size == 3 && parts[0] == "warnings" && parts[1] == "events" -> fresh(now) to JSONObject().put("event", event(parts[2]))
            r.path == "/observations/nearest" -> observation(r, now)
            r.path == "/forecast/hourly" -> fresh(now) to forecast(r, now)
            r.path == "/map/catalog" -> fresh(now) to JSONObject().put("layers", JSONArray(layers.map { catalogLayer(it, now) }))
            r.path == "/system/status" -> fresh(now) to system()
            r.path == "/sources" -> fresh(now) to JSONObject().put("sources", JSONArray(sources.toString()))
            r.path == "/tracks" -> fresh(now) to JSONObject().put("tracks", JSONArray(tracks.map { it.getString("trackId") }))
            parts.size == 2 && parts[0] == "tracks" -> fresh(now) to JSONObject().put("track", track(parts[1], now))
            r.path == "/locations" -> null to JSONObject().put("locations", JSONArray(search(r)))
            else -> null
        }
    }

    /** Names of the held-back entries the test control has published. */
    val published: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun inForce(entry: JSONObject): Boolean = entry.optString("heldBack").let { it.isEmpty() || it in published }

    fun latestRevision(eventId: String): Long? =
        events.firstOrNull { it.getString("eventId") == eventId }?.let { latest(it).getLong("revision") }

    private fun fresh(generatedAt: Instant, ageMinutes: Long = 0) = JSONObject()
        .put("state", when { ageMinutes <= 15 -> "FRESH"; ageMinutes <= 60 -> "AGING"; else -> "STALE" })
        .put("generatedAt", generatedAt.truncatedTo(ChronoUnit.SECONDS).toString())

    // ---- Warnings ----

    /**
     * Events whose area holds the location and whose newest revision is in force (prewarnings only
     * once their onset lies within the lead time), plus the completeness of that answer.
     */
    private fun snapshot(r: StubRequest, now: Instant): JSONObject {
        val lat = r.double("lat", -90.0..90.0)
        val lon = r.double("lon", -180.0..180.0)
        val lead = r.query["leadMinutes"]?.toIntOrNull()?.takeIf { it in 1..120 }
            ?: throw StubError(400, "INVALID_PARAMETER", "leadMinutes fehlt oder ist ungültig", false)
        val inForce = events.filter { event ->
            val rev = latest(event)
            rev.getString("status") in setOf("ACTIVE", "PREWARNING") && at(rev.getLong("validMinutes")).isAfter(now) &&
                (!rev.has("onsetMinutes") || !at(rev.getLong("onsetMinutes")).isAfter(now.plusSeconds(lead * 60L)))
        }
        val here = inForce.filter { inside(lon, lat, area(it)) }
        val nearEdge = server.getDouble("nearEdgeKm")
        val near = inForce.filter { it !in here && distanceToAreaKm(lon, lat, area(it)) <= nearEdge }
        val bbox = server.getJSONObject("coverage").getJSONArray("bbox")
        val covered = lon in bbox.getDouble(0)..bbox.getDouble(2) && lat in bbox.getDouble(1)..bbox.getDouble(3)
        val reasons = JSONArray()
        if (!covered) reasons.put("Der Warnort liegt außerhalb des Warngebiets (${server.getJSONObject("coverage").getString("name")}); Warnungen können fehlen.")
        if (near.isNotEmpty()) reasons.put("${near.size} Warngebiet(e) enden weniger als ${nearEdge.toString().replace('.', ',')} km vom Warnort entfernt.")
        val status = JSONObject()
            .put("incomplete", !covered)
            .put("activeIncomplete", !covered || near.isNotEmpty())
            .put("clearUncertain", !covered)
            .put("clearAllowed", covered)
            .put("reasons", reasons)
            .put("uncertainActiveCandidates", near.size)
            .put("uncertainClearCandidates", 0)
        val trackRefs = JSONArray()
        here.mapNotNull { it.optString("trackId").takeIf(String::isNotBlank) }.distinct().forEach { trackRefs.put(JSONObject().put("trackId", it)) }
        return JSONObject()
            .put("events", JSONArray(here.map { eventJson(it, latest(it)) }))
            .put("tracks", trackRefs)
            .put("localWarningStatus", status)
    }

    private fun event(id: String): JSONObject {
        val event = events.firstOrNull { it.getString("eventId") == id }
            ?: throw StubError(404, "EVENT_NOT_FOUND", "Ereignis $id unbekannt", false)
        return eventJson(event, latest(event))
    }

    private fun latest(event: JSONObject): JSONObject = objects(event.getJSONArray("revisions")).filter(::inForce).maxBy { it.getLong("revision") }

    private fun eventJson(event: JSONObject, rev: JSONObject): JSONObject = JSONObject()
        .put("eventId", event.getString("eventId"))
        .put("revision", rev.getLong("revision"))
        .put("status", rev.getString("status"))
        .put("overallSeverity", rev.getString("overallSeverity"))
        .put("issuedAt", at(rev.getLong("issuedMinutes")).toString())
        .put("validUntil", at(rev.getLong("validMinutes")).toString())
        .put("validUntilPolicy", "FIXED_END")
        .put("changeKind", rev.optString("changeKind"))
        .put("display", JSONObject().put("title", rev.getString("title")).put("body", rev.getString("body")))
        .put("speech", JSONObject().put("warning", rev.optString("speech")))
        .put("quality", JSONObject().put("areaMatch", "POLYGON"))
        .put("hazards", JSONArray(rev.getJSONArray("hazards").toString()))
        .put("sources", JSONArray(event.optJSONArray("sources")?.toString() ?: "[]"))
        .apply { event.optString("trackId").takeIf(String::isNotBlank)?.let { put("trackingRef", JSONObject().put("trackId", it)) } }

    private fun at(minutes: Long): Instant = epoch.plusSeconds(minutes * 60)

    // ---- Observation and forecast ----

    /** The nearest station's values, its distance, and the event hazards at the location. */
    private fun observation(r: StubRequest, now: Instant): Pair<JSONObject, JSONObject> {
        val lat = r.double("lat", -90.0..90.0)
        val lon = r.double("lon", -180.0..180.0)
        val station = stations.minBy { km(lon, lat, it.getDouble("lon"), it.getDouble("lat")) }
        val distance = km(lon, lat, station.getDouble("lon"), station.getDouble("lat"))
        val wind = stations.filter { it.optBoolean("windMeasured") }.minBy { km(lon, lat, it.getDouble("lon"), it.getDouble("lat")) }
        val windDistance = km(lon, lat, wind.getDouble("lon"), wind.getDouble("lat"))
        val age = station.getLong("observedMinutesAgo")
        val observedAt = now.minusSeconds(age * 60).truncatedTo(ChronoUnit.MINUTES)
        val windObservedAt = now.minusSeconds(wind.getLong("observedMinutesAgo") * 60).truncatedTo(ChronoUnit.MINUTES)
        val hazards = events.filter { latest(it).getString("status") == "ACTIVE" && inside(lon, lat, area(it)) }
            .flatMap { e -> latest(e).getJSONArray("hazards").let { h -> (0 until h.length()).map(h::getString) } }.toSet()
        val freshness = fresh(now, age)
        val valid = distance <= 30.0
        val data = JSONObject()
            .put("observedAt", observedAt.toString())
            .put("qualityState", if (valid && freshness.getString("state") == "FRESH") "QUALIFIED" else "LIMITED")
            .put("lightningState", if ("THUNDERSTORM" in hazards) "DETECTED" else "NOT_DETECTED")
            .put("hailState", if ("HAIL" in hazards) "DETECTED" else "NOT_DETECTED")
            .put("rotationState", if ("TORNADO" in hazards) "DETECTED" else "NOT_DETECTED")
            .put("estimated", !valid)
            .put("forecastSubstitutionUsed", false)
            .put("sources", JSONArray().put("Deutscher Wetterdienst"))
            .put("stationName", station.getString("name"))
            .put("stationId", station.getString("stationId"))
            .put("stationDistanceKm", round1(distance))
            .put("stationObservedAt", observedAt.toString())
            .put("stationFreshness", freshness.getString("state"))
            .put("windStationName", wind.getString("name"))
            .put("windStationDistanceKm", round1(windDistance))
            .put("windObservedAt", windObservedAt.toString())
            .put("windWarningEligible", windDistance <= 20.0)
            .put("pointDataValid", valid)
            .put("pointDataReason", if (valid) "STATION_NEARBY" else "STATION_TOO_FAR")
            .put("capeSourceAvailable", station.has("capeJkg"))
            .put("capeQualificationReasons", JSONArray().put("MODEL_DERIVED"))
        val availability = JSONObject()
        for (key in listOf("temperatureC", "apparentTemperatureC", "visibilityMeters", "rainRate", "rain5", "rain10", "rain15",
            "precipitationPhase", "snowState", "snowDepthCm", "capeJkg")) {
            if (station.has(key)) {
                data.put(key, station.get(key))
                availability.put(key, if (key == "capeJkg") "MODEL" else "MEASURED")
            }
        }
        for (key in listOf("windKmh", "gustKmh")) {
            if (wind.has(key)) { data.put(key, wind.get(key)); availability.put(key, if (wind === station) "MEASURED" else "NEIGHBOUR_STATION") }
        }
        return freshness to data.put("fieldAvailability", availability)
    }

    /** Hours from now on; temperatures shifted by the nearest station's difference to the model's reference station. */
    private fun forecast(r: StubRequest, now: Instant): JSONObject {
        val lat = r.double("lat", -90.0..90.0)
        val lon = r.double("lon", -180.0..180.0)
        val nearest = stations.minBy { km(lon, lat, it.getDouble("lon"), it.getDouble("lat")) }
        val reference = stations.first { it.getString("stationId") == forecast.getString("referenceStationId") }
        val shift = nearest.getDouble("temperatureC") - reference.getDouble("temperatureC")
        val hour = now.truncatedTo(ChronoUnit.HOURS)
        val hours = JSONArray()
        for (item in objects(forecast.getJSONArray("hours"))) {
            val out = JSONObject(item.toString())
            out.remove("offsetHours")
            out.put("validAt", hour.plusSeconds(item.getLong("offsetHours") * 3600).toString())
            for (key in listOf("temperatureC", "apparentTemperatureC")) out.put(key, round1(item.getDouble(key) + shift))
            hours.put(out)
        }
        return JSONObject().put("model", forecast.getString("model"))
            .put("sources", JSONArray(forecast.getJSONArray("sources").toString()))
            .put("hours", hours)
    }

    // ---- Map catalog and tracks ----

    /** Newest frame times of a layer, oldest first. */
    fun frames(layer: JSONObject, now: Instant): List<Instant> {
        val interval = layer.optLong("frameIntervalMinutes", 0)
        if (interval <= 0) return emptyList()
        val latest = now.minusSeconds(layer.optLong("frameLatencyMinutes", 0) * 60).truncatedTo(ChronoUnit.MINUTES)
            .let { it.minusSeconds((it.epochSecond / 60 % interval) * 60) }
        return (layer.optInt("frameCount", 1) - 1 downTo 0).map { latest.minusSeconds(it * interval * 60) }
    }

    private fun catalogLayer(layer: JSONObject, now: Instant): JSONObject {
        val id = layer.getString("id")
        val frames = frames(layer, now)
        val out = JSONObject()
            .put("id", id)
            .put("available", layer.getBoolean("available"))
            .put("reason", layer.opt("reason") ?: JSONObject.NULL)
            .put("delivery", layer.getString("delivery"))
            .put("warningRights", layer.getBoolean("warningRights"))
            .put("warningDecision", layer.getBoolean("warningDecision"))
            .put("attribution", layer.opt("attribution") ?: JSONObject.NULL)
            .put("attributionUrl", layer.opt("attributionUrl") ?: JSONObject.NULL)
            .put("unit", layer.opt("unit") ?: JSONObject.NULL)
            .put("resolution", layer.opt("resolution") ?: JSONObject.NULL)
            .put("legend", JSONArray(layer.getJSONArray("legend").toString()))
            .put("frames", JSONArray(frames.map(Instant::toString)))
            .put("frameObservedAt", frames.lastOrNull()?.toString() ?: JSONObject.NULL)
        if (layer.getString("delivery") == "TILE" && layer.getBoolean("available")) {
            out.put("tileTemplate", "https://staging-api.nowcast-service.example/api/v2/map/tiles/$id/{z}/{x}/{y}.png")
        }
        if (id == "CLOUD_LIGHTNING") {
            out.put("cloudObservedAt", frames.lastOrNull()?.toString())
            out.put("lightningObservedAt", now.minusSeconds(layer.optLong("lightningLatencyMinutes") * 60).truncatedTo(ChronoUnit.MINUTES).toString())
        }
        return out
    }

    /** The cell's area, observed path and projections, moved from its centroid by speed and direction. */
    private fun track(id: String, now: Instant): JSONObject {
        val t = tracks.firstOrNull { it.getString("trackId") == id } ?: throw StubError(404, "TRACK_NOT_FOUND", "Zugbahn $id unbekannt", false)
        val c = t.getJSONArray("centroid")
        val lon = c.getDouble(0)
        val lat = c.getDouble(1)
        val speed = t.getDouble("speedKmh")
        val dir = Math.toRadians(t.getDouble("directionDeg"))
        fun moved(minutes: Double, dLon: Double = lon, dLat: Double = lat): JSONArray {
            val d = speed * minutes / 60.0
            return point(dLon + d * sin(dir) / (111.32 * cos(Math.toRadians(dLat))), dLat + d * cos(dir) / 111.32)
        }
        val history = t.getJSONArray("historyMinutes").let { h -> (0 until h.length()).map { -h.getDouble(it) } }
        val path = JSONArray().apply { history.forEach { put(moved(it)) }; put(point(lon, lat)) }
        val radius = t.getDouble("cellRadiusKm")
        val area = JSONArray().apply {
            for (k in 0..8) {
                val a = Math.toRadians(k * 45.0)
                put(point(lon + radius * sin(a) / (111.32 * cos(Math.toRadians(lat))), lat + radius * cos(a) / 111.32))
            }
        }
        val projections = JSONArray()
        for (lead in listOf(10, 20, 30, 40)) {
            projections.put(JSONObject().put("leadMinutes", lead).put("point", moved(lead.toDouble())).put("uncertaintyRadiusKm", round1(radius + lead * 0.1)))
        }
        val observedAt = frames(layers.first { it.getString("id") == "STORM_TRACKING" }, now).last()
        return JSONObject()
            .put("trackId", id)
            .put("observedAt", observedAt.toString())
            .put("trackingState", t.getString("trackingState"))
            .put("trackQuality", t.getString("trackQuality"))
            .put("trend", t.getString("trend"))
            .put("intensity", t.getString("intensity"))
            .put("intensityColor", t.getString("intensityColor"))
            .put("intensityValue", t.getDouble("intensityValue"))
            .put("speedKmh", speed)
            .put("directionDeg", t.getDouble("directionDeg"))
            .put("cellRadiusKm", radius)
            .put("currentCentroid", point(lon, lat))
            .put("paths", JSONArray().put(path))
            .put("pathRole", "OBSERVED_HISTORY")
            .put("observedHistoryPath", true)
            .put("areas", JSONArray().put(area))
            .put("impactCorridors", JSONArray())
            .put("warningRights", false)
            .put("projectionRole", "SERVER_PRESENTATION_ONLY")
            .put("projectionVersion", 2)
            .put("projectionWarningRights", false)
            .put("projections", projections)
    }

    // ---- Place search and status ----

    /** Places by name (prefix hits first) or by postcode prefix. */
    private fun search(r: StubRequest): List<JSONObject> {
        val q = fold(r.query["q"].orEmpty())
        if (q.length < 2 || q.length > 80) throw StubError(400, "INVALID_QUERY", "Suchbegriff muss 2 bis 80 Zeichen haben", false)
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val hits = if (q.all(Char::isDigit)) {
            places.flatMap { p -> strings(p.getJSONArray("postcodes")).filter { it.startsWith(q) }.map { code -> hit(p, "$code ${p.getString("name")}", code) } }
        } else {
            places.filter { fold(it.getString("name")).contains(q) }
                .sortedBy { if (fold(it.getString("name")).startsWith(q)) 0 else 1 }
                .map { hit(it, "${it.getString("name")} (${it.getString("state")})", strings(it.getJSONArray("postcodes")).first()) }
        }
        return hits.take(limit)
    }

    private fun hit(place: JSONObject, label: String, postcode: String) = JSONObject()
        .put("label", label).put("name", place.getString("name")).put("postcode", postcode)
        .put("lat", place.getDouble("lat")).put("lon", place.getDouble("lon"))

    /** Component states from server.json and from the layers and tracks on offer. */
    private fun system(): JSONObject {
        val components = server.getJSONObject("components")
        val unavailable = layers.filterNot { it.getBoolean("available") }.map { it.getString("id") }
        val maps = if (unavailable.isEmpty()) "OPERATIONAL" else "DEGRADED"
        val tracking = if (tracks.isNotEmpty()) "OPERATIONAL" else "DEGRADED"
        val states = listOf(components.getString("warning"), components.getString("publication"), maps, tracking)
        val overall = listOf("OUTAGE", "DEGRADED", "OPERATIONAL").firstOrNull { it in states } ?: "UNKNOWN"
        return JSONObject()
            .put("overall", overall)
            .put("warning", components.getString("warning"))
            .put("publication", components.getString("publication"))
            .put("maps", maps)
            .put("tracking", tracking)
            .put("softwareVersion", server.getString("softwareVersion"))
            .put("weatherWarningsMayBeIncomplete", components.getString("warning") != "OPERATIONAL")
            .put("trackingWarningRights", false)
            .put("mapWarningDecisionDependency", layers.any { it.getBoolean("warningDecision") })
            .put("unavailableMapLayers", JSONArray(unavailable))
    }

    // ---- Geometry ----

    private fun area(event: JSONObject): List<Pair<Double, Double>> =
        event.getJSONArray("area").let { a -> (0 until a.length()).map { a.getJSONArray(it).getDouble(0) to a.getJSONArray(it).getDouble(1) } }

    /** Even-odd ray casting over the polygon's edges (lon/lat as plane coordinates). */
    private fun inside(lon: Double, lat: Double, ring: List<Pair<Double, Double>>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]
            val (xj, yj) = ring[j]
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /** Shortest distance to the polygon's edges, sampled along each edge. */
    private fun distanceToAreaKm(lon: Double, lat: Double, ring: List<Pair<Double, Double>>): Double =
        ring.zipWithNext().minOf { (a, b) -> (0..20).minOf { k -> val f = k / 20.0; km(lon, lat, a.first + (b.first - a.first) * f, a.second + (b.second - a.second) * f) } }

    private fun km(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun point(lon: Double, lat: Double) = JSONArray().put((lon * 1e5).roundToInt() / 1e5).put((lat * 1e5).roundToInt() / 1e5)
    private fun round1(value: Double) = (value * 10).roundToInt() / 10.0

    private fun fold(text: String): String = Normalizer.normalize(
        text.trim().lowercase().replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss"), Normalizer.Form.NFD,
    ).replace(Regex("\\p{M}"), "")

    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)

    companion object {
        fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map(array::getJSONObject)
    }
}
