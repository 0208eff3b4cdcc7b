/*
 * Holds one tracked cell's geometry, time projections and tracking metadata, and decides from
 * these fields whether the track may be drawn on the map.
 */
package de.jalterix.nowcast

data class TrackView(
    val id: String,
    val paths: List<List<GeoPoint>>,
    val areas: List<List<GeoPoint>> = emptyList(),
    val impactCorridors: List<List<GeoPoint>> = emptyList(),
    val projections: List<TrackProjection> = emptyList(),
    val projectionRole: String? = null,
    val projectionVersion: Int? = null,
    val projectionWarningRights: Boolean = true,
    val warningRights: Boolean = true,
    val currentCentroid: GeoPoint? = null,
    val speedKmh: Double? = null,
    val directionDeg: Double? = null,
    val pathRole: String? = null,
    val trackingState: String? = null,
    val trackQuality: String? = null,
    val trend: String? = null,
    val observedAt: String? = null,
    val intensity: String? = null,
    val intensityColor: String? = null,
    val intensityValue: Double? = null,
    val cellRadiusKm: Double = 1.5,
    val observedHistoryPath: Boolean = false
) {
    /**
     * A track is shown if its projection passes every check below, or if it is an observed history
     * path while tracking is RELIABLE or DEGRADED; a null trackingState never shows.
     */
    val visibleOnMap: Boolean
        get() = reliableProjection || (observedHistoryPath && trackingState in setOf("RELIABLE", "DEGRADED"))

    /**
     * Needs exactly four projections with lead minutes 10, 20, 30, 40 in that order, and both
     * warning-rights flags false, which their true defaults never satisfy.
     */
    val reliableProjection: Boolean
        get() =
            trackingState == "RELIABLE" &&
                trackQuality == "HIGH" &&
                projectionRole == "SERVER_PRESENTATION_ONLY" &&
                (projectionVersion == 1 || projectionVersion == 2) &&
                projectionWarningRights == false &&
                warningRights == false &&
                projections.map { it.leadMinutes } == listOf(10, 20, 30, 40)
}
