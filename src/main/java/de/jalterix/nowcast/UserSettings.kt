/*
 * Holds user preferences in an immutable data class. Defaults apply to any field not supplied:
 * monitoring off, Celsius and a ten-minute lead.
 */
package de.jalterix.nowcast

data class UserSettings(
    val monitoring: Boolean = false,
    val voiceAlerts: Boolean = true,
    val reduceMotion: Boolean = false,
    val theme: String = "system",
    val temperatureUnit: String = "C",
    val windUnit: String = "kmh",
    val enabledLayers: Set<String> = setOf("PRECIPITATION", "STORM_TRACKING"),
    val overlayOpacity: Float = 0.72f,
    val leadMinutes: Int = 10,
)
