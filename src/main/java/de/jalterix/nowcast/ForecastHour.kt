/*
 * Holds one forecast entry as an immutable value: a timestamp string, a model string and mostly
 * nullable numeric readings.
 */
package de.jalterix.nowcast

/**
 * Fields after model default to null or an empty map, so callers can leave them out.
 */
data class ForecastHour(
    val validAt: String,
    val temperatureC: Double?,
    val apparentTemperatureC: Double?,
    val precipitationLpm2: Double?,
    val cloudCoverPct: Double?,
    val windKmh: Double?,
    val gustKmh: Double?,
    val windDirectionDeg: Double?,
    val weatherCode: Int?,
    val model: String,
    val precipitationProbabilityPct: Double? = null,
    val thunderstormProbabilityPct: Double? = null,
    val weatherCodeStatus: String? = null,
    val weatherCodeInputs: Map<String, Int> = emptyMap(),
    val displayWeatherCode: Int? = null,
    val displayWeatherText: String? = null,
    val capeJkg: Double? = null
)
