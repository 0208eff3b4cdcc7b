package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONObject

// SKELETON: replaced by the real parsers (issue 4).
object TwwrParsers {
    data class TrackCandidate(val id: String, val distanceKm: Double?, val track: TrackView?)

    fun snapshot(raw: JSONObject): Pair<String, List<WarningSummary>> = throw TwwrApiException("noch nicht verfügbar")
    fun localWarningStatus(raw: JSONObject): LocalWarningStatus = throw TwwrApiException("noch nicht verfügbar")
    fun event(raw: JSONObject): Pair<String, WarningSummary> = throw TwwrApiException("noch nicht verfügbar")
    fun observation(raw: JSONObject): ObservationView = throw TwwrApiException("noch nicht verfügbar")
    fun forecast(raw: JSONObject): List<ForecastHour> = throw TwwrApiException("noch nicht verfügbar")
    fun sourceCredits(array: JSONArray?): List<SourceCredit> = throw TwwrApiException("noch nicht verfügbar")
    fun mapCatalog(raw: JSONObject): List<MapLayerView> = throw TwwrApiException("noch nicht verfügbar")
    fun system(raw: JSONObject): SystemView = throw TwwrApiException("noch nicht verfügbar")
    fun trackIds(raw: JSONObject): List<String> = throw TwwrApiException("noch nicht verfügbar")
    fun trackCandidates(raw: JSONObject, location: SavedLocation): List<TrackCandidate> = throw TwwrApiException("noch nicht verfügbar")
    fun trackIndexHasInlineObjects(raw: JSONObject): Boolean = throw TwwrApiException("noch nicht verfügbar")
    fun track(raw: JSONObject, id: String): TrackView = throw TwwrApiException("noch nicht verfügbar")
}
