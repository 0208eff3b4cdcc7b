package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONObject

// SKELETON: replaced by the real parsers (issue 4).
object TwwrParsers {
    data class TrackCandidate(val id: String, val distanceKm: Double?, val track: TrackView?)

    fun snapshot(raw: JSONObject): Pair<String, List<WarningSummary>> = TODO()
    fun localWarningStatus(raw: JSONObject): LocalWarningStatus = TODO()
    fun event(raw: JSONObject): Pair<String, WarningSummary> = TODO()
    fun observation(raw: JSONObject): ObservationView = TODO()
    fun forecast(raw: JSONObject): List<ForecastHour> = TODO()
    fun sourceCredits(array: JSONArray?): List<SourceCredit> = TODO()
    fun mapCatalog(raw: JSONObject): List<MapLayerView> = TODO()
    fun system(raw: JSONObject): SystemView = TODO()
    fun trackIds(raw: JSONObject): List<String> = TODO()
    fun trackCandidates(raw: JSONObject, location: SavedLocation): List<TrackCandidate> = TODO()
    fun trackIndexHasInlineObjects(raw: JSONObject): Boolean = TODO()
    fun track(raw: JSONObject, id: String): TrackView = TODO()
}
