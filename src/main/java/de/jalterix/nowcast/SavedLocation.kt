/*
 * Holds a saved place: its coordinates, a label, the fix accuracy in metres and a radius in
 * kilometres.
 */
package de.jalterix.nowcast

data class SavedLocation(val lat: Double, val lon: Double, val label: String, val accuracyMeters: Float, val radiusKm: Int)
