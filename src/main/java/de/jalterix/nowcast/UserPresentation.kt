/*
 * Turns raw server codes, links, timestamps and numbers into German text for display. clean is the
 * shared first step: it unescapes, strips control characters and rejects empty or placeholder
 * text, and state, model, safeLink and time all run their input through it. Fixed tables map layer
 * ids, severities and track intensity keys to labels, each with a fallback for unknown keys.
 * temperature and wind convert units according to UserSettings and then format through value.
 */
package de.jalterix.nowcast

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object UserPresentation {
    /**
     * Works on escaped text, not real control characters: a literal backslash-r is dropped,
     * backslash-n becomes a real newline and backslash-t a space; any run of backslashes before
     * punctuation is removed, so "12\\:30" becomes "12:30"; then control characters other than
     * tab, LF and CR are deleted.
     */
    fun clean(raw: String?): String? {
        val cleaned = raw
            ?.trim()
            ?.replace("\\r", "")
            ?.replace("\\n", "\n")
            ?.replace("\\t", " ")
            ?.replace(escapedPunctuation) { it.groupValues[1] }
            ?.replace(invisibleControls, "")
            ?.trim()
        // The second trim catches whitespace left exposed by the removals; the words null and
        // undefined, in any letter case, count as missing.
        return cleaned?.takeIf { it.isNotEmpty() && !it.equals("null", true) && !it.equals("undefined", true) }
    }

    /**
     * The cleaned code is upper-cased, so "rising" and "Rising" both give "Zunehmend"; null and
     * any unlisted code fall to the same undetermined label.
     */
    fun state(raw: String?): String = when (clean(raw)?.uppercase(Locale.ROOT)) {
        null -> "Derzeit nicht bestimmt oder nicht qualifiziert"
        "OPERATIONAL", "VALID" -> "Aktuell verfügbar"
        "RISING", "INTENSIFYING" -> "Zunehmend"
        "FALLING", "WEAKENING" -> "Abnehmend"
        "STABLE" -> "Gleichbleibend"
        "CONFIRMED", "DETECTED", "ACTIVE" -> "Vom Server gemeldet"
        "QUALIFIED", "FRESH" -> "Aktuell verfügbar"
        "DEGRADED" -> "Nur teilweise verfügbar"
        "RAIN" -> "Regen"
        "SNOW" -> "Schnee"
        "ICE" -> "Eis / Glätte"
        "FREEZING_RAIN" -> "Gefrierender Regen"
        "SLEET" -> "Schneeregen"
        "NONE", "ABSENT", "NOT_DETECTED" -> "Vom Server nicht nachgewiesen"
        "SHADOW" -> "Experimentelle Darstellung – keine Warnentscheidung"
        "AGING" -> "Letzter Stand – Aktualisierung steht an"
        "CACHE" -> "Gespeicherter Stand – noch nicht neu bestätigt"
        "UNAVAILABLE", "MISSING", "OUTAGE", "MISSING_LIVE_MEASUREMENT" -> "Keine validen Live-Messwerte verfügbar"
        "PARTIAL_LIVE_MEASUREMENT" -> "Teilbeobachtung aus Messdaten"
        "DISPLAY_ONLY_UNQUALIFIED_STATION_CONTEXT" -> "Stationsdaten zur Anzeige, nicht für Warnentscheidungen qualifiziert"
        "BASE_MAP_UPSTREAM_LICENSE_NOT_APPROVED" -> "Grundkarte serverseitig wegen fehlender Anbieterfreigabe gesperrt"
        "NO_VALIDATED_DOPPLER_TILE_PRODUCT" -> "Derzeit keine geprüfte Dopplerkarte verfügbar"
        "MAINTENANCE" -> "Wartung"
        "STALE" -> "Daten veraltet"
        "RADAR_UNDETECT" -> "Keine quantifizierte Regenmessung an diesem Radarpunkt"
        "AGGREGATED_CONTEXT_UNQUALIFIED" -> "Zusammengefasste Hinweise – nicht als lokale Messung bestätigt"
        "TILE_RENDERER_OUTPUT_NOT_PRESENT" -> "Diese Kartenebene wird derzeit nicht vom Server bereitgestellt"
        else -> "Derzeit nicht bestimmt oder nicht qualifiziert"
    }

    /**
     * Matches the id exactly and case-sensitively; unknown ids get a generic label.
     */
    fun layer(id: String): String = when (id) {
        "PRECIPITATION" -> "Niederschlag"
        "DOPPLER" -> "Doppler"
        "CLOUD_LIGHTNING" -> "Wolken / Blitze"
        "BASE_MAP" -> "Grundkarte"
        "STORM_TRACKING" -> "Zellzugbahnen"
        else -> "Weitere Kartenebene"
    }

    /**
     * Input is neither cleaned nor upper-cased, so "red" or " RED" falls to the
     * unknown-classification label.
     */
    fun severity(raw: String): String = when (raw) {
        "GREEN" -> "Wetterhinweis"
        "BLUE" -> "Vorwarnung"
        "YELLOW" -> "Wetterwarnung"
        "RED" -> "Unwetterwarnung"
        "PURPLE" -> "Extreme Wettergefahr"
        else -> "Wetterwarnung – Einstufung nicht bekannt"
    }

    /** Legend label per storm-track intensity key ("ws", "h", "m", "l", "unknown"). */
    fun trackIntensity(key: String): String = when (key) {
        "ws" -> "sehr stark"
        "h" -> "stark"
        "m" -> "mäßig"
        "l" -> "schwach"
        else -> "unbekannt"
    }

    /**
     * Splits on commas, cleans each part and drops empty ones, then joins with a middle dot;
     * "dwd_icon, ABC_1" gives "DWD ICON · Weiteres Vorhersagemodell".
     */
    fun model(raw: String): String = raw.split(',')
        .mapNotNull(UserPresentation::clean)
        .joinToString(" · ") { value ->
            when {
                value.lowercase(Locale.ROOT) == "dwd_icon" -> "DWD ICON"
                value.lowercase(Locale.ROOT) == "noaa_gfs" -> "NOAA GFS"
                // Any other all-caps code is replaced by a generic label, while mixed-case names
                // pass through unchanged.
                value.matches(Regex("[A-Z0-9_]+")) -> "Weiteres Vorhersagemodell"
                else -> value
            }
        }

    fun safeLink(raw: String?): String? {
        val clean = clean(raw) ?: return null
        return runCatching {
            val uri = URI(clean)
            // Only absolute https URIs with a non-blank host and no user info pass; URI syntax
            // errors become null through runCatching.
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) null else clean
        }.getOrNull()
    }

    fun value(number: Double?, unit: String): String {
        // Null, NaN and infinite values render as a dash instead of a number.
        if (number == null || !number.isFinite()) return "—"
        // One decimal with a German decimal comma, e.g. 12.34 and "mm" give "12,3 mm"; the trim
        // drops the trailing space when unit is empty.
        return String.format(Locale.GERMANY, "%.1f %s", number, unit).trim()
    }

    fun temperature(number: Double?, settings: UserSettings): String {
        // Only "F" converts: the Celsius value becomes C × 1.8 + 32, so 20.0 shows as "68,0 °F"; a
        // null input still ends as the dash.
        val display = if (settings.temperatureUnit == "F") {
            number?.times(1.8)?.plus(32.0) to "°F"
        } else {
            number to "°C"
        }
        return value(display.first, display.second)
    }

    /**
     * Input is taken as km/h: "ms" divides by 3.6 (36 km/h gives "10,0 m/s"), "kn" by 1.852, and
     * any other setting keeps km/h.
     */
    fun wind(number: Double?, settings: UserSettings): String = when (settings.windUnit) {
        "ms" -> value(number?.div(3.6), "m/s")
        "kn" -> value(number?.div(1.852), "kn")
        else -> value(number, "km/h")
    }

    fun time(raw: String?): String {
        val clean = clean(raw) ?: return "Zeitpunkt nicht angegeben"
        // Formats an instant accepted by Instant.parse as day.month. hour:minute in the device's
        // default zone; a parse failure yields the same not-specified text as missing input.
        return runCatching {
            DateTimeFormatter.ofPattern("dd.MM. HH:mm", Locale.GERMANY)
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(clean))
        }.getOrDefault("Zeitpunkt nicht angegeben")
    }

    private val escapedPunctuation = Regex("\\\\+([:;,.!?/()\\-])")
    private val invisibleControls = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
}
