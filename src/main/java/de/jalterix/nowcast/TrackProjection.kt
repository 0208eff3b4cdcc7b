package de.jalterix.nowcast

/**
 * One predicted object position, [leadMinutes] ahead.
 */
data class TrackProjection(
    val leadMinutes: Int,
    val point: GeoPoint,
    /** Uncertainty radius in kilometres for this projected position. */
    val uncertaintyRadiusKm: Double? = null,
)
