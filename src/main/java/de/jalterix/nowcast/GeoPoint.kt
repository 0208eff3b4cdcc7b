package de.jalterix.nowcast

/**
 * An immutable coordinate pair, with longitude listed before latitude.
 */
data class GeoPoint(val lon: Double, val lat: Double)
