/*
 * Turns one forecast hour into a glyph and a German label for display, choosing day or night
 * variants from an approximate sunrise and sunset calculation for the given coordinates. symbol is
 * the only entry point; it computes the daylight flag once and passes it to the code table or to
 * the threshold fallback. The object keeps no state, so calls need no order.
 */
package de.jalterix.nowcast

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

// Picks a symbol from the display text/code first, then the weather code status,
// then the raw weather code, and finally from quantitative parameters.
object WeatherPresentation {
    data class Symbol(val glyph: String, val text: String)

    fun symbol(hour: ForecastHour, lat: Double, lon: Double, zone: ZoneId = ZoneId.systemDefault()): Symbol {
        val day = isDaylight(hour.validAt, lat, lon, zone)
        /**
         * A non-blank display text always becomes the label, while its glyph may come from the
         * display code, then the raw code, so label and glyph can stem from different fields.
         */
        hour.displayWeatherText?.takeIf { it.isNotBlank() }?.let { text ->
            val glyph = hour.displayWeatherCode?.let { symbolForCode(it, day).glyph }
                ?: hour.weatherCode?.let { symbolForCode(it, day).glyph }
                ?: "◌"
            return Symbol(glyph, text)
        }
        hour.displayWeatherCode?.let { return symbolForCode(it, day) }
        val codeStatus = hour.weatherCodeStatus
        /**
         * A null or "CONSENSUS" status falls through to the raw weather code; any other status
         * skips the raw code even when it is set.
         */
        if (codeStatus != null && codeStatus != "CONSENSUS") {
            return when (codeStatus) {
                "MODEL_DISAGREEMENT" -> quantitativeFallback(hour, day) ?: Symbol("◌", "Wetterbild nicht vollständig")
                "SOURCE_HOUR_MISSING" -> Symbol("◌", "Wetterangabe für diese Stunde fehlt")
                else -> quantitativeFallback(hour, day) ?: Symbol("◌", "Wetterzustand nicht bestätigt")
            }
        }
        hour.weatherCode?.let { return symbolForCode(it, day) }
        return quantitativeFallback(hour, day) ?: Symbol("◌", "Wetterzustand nicht verfügbar")
    }

    /**
     * Only codes 0 to 2 differ between day and night; all other known codes share one symbol.
     */
    private fun symbolForCode(code: Int, day: Boolean): Symbol = when (code) {
        0 -> if (day) Symbol("☀", "Sonnig") else Symbol("☾", "Klar")
        1 -> if (day) Symbol("🌤", "Überwiegend klar") else Symbol("☾☁", "Leicht bewölkt")
        2 -> if (day) Symbol("⛅", "Teilweise bewölkt") else Symbol("☾☁", "Bewölkt")
        3 -> Symbol("☁", "Bedeckt")
        45, 48 -> Symbol("🌫", "Nebel")
        51, 53, 55 -> Symbol("🌦", "Nieselregen")
        56, 57 -> Symbol("🌧", "Gefrierender Nieselregen")
        61, 63, 65 -> Symbol("🌧", "Regen")
        66, 67 -> Symbol("🌧", "Gefrierender Regen")
        71, 73, 75, 77 -> Symbol("🌨", "Schneefall")
        80, 81, 82 -> Symbol("🌦", "Regenschauer")
        85, 86 -> Symbol("🌨", "Schneeschauer")
        95, 96, 99 -> Symbol("⛈", "Gewitter")
        // Unknown WMO values get an explicit placeholder rather than a
        // clear/cloudy pictogram.
        else -> Symbol("◌", "Wetterzustand nicht zugeordnet")
    }

    /**
     * Rules are checked in priority order, and missing thunder or precipitation values count as 0.
     * Cloud cover 50 gives "Bewölkt"; cloud cover 10 at night gives "Klar".
     */
    private fun quantitativeFallback(hour: ForecastHour, day: Boolean): Symbol? {
        if ((hour.thunderstormProbabilityPct ?: 0.0) >= 20.0) return Symbol("⛈", "Gewitter möglich")
        if ((hour.precipitationLpm2 ?: 0.0) > 0.05 || (hour.precipitationProbabilityPct ?: 0.0) >= 30.0) {
            return Symbol("🌦", "Regen möglich")
        }
        // Without cloud cover this returns null, so the caller picks its own placeholder label.
        val cloud = hour.cloudCoverPct ?: return null
        return when {
            cloud >= 80 -> Symbol("☁", "Bedeckt")
            cloud >= 45 -> Symbol("⛅", "Bewölkt")
            cloud >= 20 -> Symbol("🌤", "Leicht bewölkt")
            day -> Symbol("☀", "Sonnig")
            else -> Symbol("☾", "Klar")
        }
    }

    /**
     * Builds the fractional year, equation of time and solar declination, then derives sunrise and
     * sunset as UTC minutes of the day for a zenith of 90.833°.
     */
    private fun isDaylight(iso: String, lat: Double, lon: Double, zone: ZoneId): Boolean {
        return try {
            val instant = Instant.parse(iso)
            // The day of the year comes from the given zone, while the hour is taken in UTC.
            val dayOfYear = instant.atZone(zone).dayOfYear
            val utcHour = instant.atZone(ZoneId.of("UTC")).let { it.hour + it.minute / 60.0 }
            val gamma = 2 * Math.PI / 365 * (dayOfYear - 1 + (utcHour - 12) / 24)
            val eqTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) - 0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
            val decl = 0.006918 - 0.399912 * cos(gamma) + 0.070257 * sin(gamma) - 0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) - 0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
            val latRad = Math.toRadians(lat)
            // Clamping keeps acos defined in polar day or night: 1 yields an hour angle of 0, and
            // -1 yields 180.
            val hourAngle = Math.toDegrees(acos((cos(Math.toRadians(90.833)) / (cos(latRad) * cos(decl)) - tan(latRad) * tan(decl)).coerceIn(-1.0, 1.0)))
            // Example: lon 0, hour angle 90, eqTime 0 gives sunrise 360 (06:00 UTC) and sunset
            // 1080 (18:00 UTC).
            val sunrise = 720 - 4 * (lon + hourAngle) - eqTime
            val sunset = 720 - 4 * (lon - hourAngle) - eqTime
            val minutes = utcHour * 60
            minutes in sunrise..sunset
        } catch (e: Exception) {
            // If parsing fails, this uses the current wall-clock hour, not the forecast hour;
            // 6..19 covers 06:00 to 19:59.
            ZonedDateTime.now(zone).hour in 6..19
        }
    }
}
