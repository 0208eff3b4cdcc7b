/*
 * Immutable value pairing an x/y position in kilometres with a nullable intensity.
 */
package de.jalterix.nowcast

internal data class HistoryPoint(val xKm: Double, val yKm: Double, val intensity: Double?)
