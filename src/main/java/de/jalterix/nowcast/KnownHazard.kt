/*
 * Defines hazard classes, each pairing a wire code with a German label and a glyph. fromWire
 * matches an incoming code after trimming and upper-casing it, and returns null when nothing
 * matches.
 */
package de.jalterix.nowcast

/** Gefahrenklasse mit Wire-Code, UI-Bezeichnung und Karten-/Listenzeichen. */
enum class KnownHazard(
    val wireCode: String,
    /** UI-Bezeichnung. */
    val displayName: String,
    /** Karten-/Listenzeichen. */
    val glyph: String,
) {
    /**
     * Several entries share a glyph (rain, heavy rain and sleet, for example), so a glyph alone
     * cannot identify the hazard.
     */
    RAIN("RAIN", "Regen", "🌧"),
    HEAVY_RAIN("HEAVY_RAIN", "Starkregen", "🌧"),
    THUNDERSTORM("THUNDERSTORM", "Gewitter", "⛈"),
    HAIL("HAIL", "Hagel", "⛈"),
    TORNADO("TORNADO", "Tornado", "⚠"),
    WIND("WIND", "Wind", "⚑"),
    STORM("STORM", "Sturm", "⚑"),
    STRONG_GUSTS("STRONG_GUSTS", "Starke Böen", "⚑"),
    HEAT("HEAT", "Hitze", "☀"),
    COLD("COLD", "Kälte", "❄"),
    FOG("FOG", "Nebel", "🌫"),
    FROST("FROST", "Frost", "❄"),
    SNOW("SNOW", "Schnee", "🌨"),
    SLEET("SLEET", "Schneeregen", "🌧"),
    FREEZING_RAIN("FREEZING_RAIN", "Gefrierender Regen", "🧊"),
    ICE("ICE", "Glätte / Eis", "⚠");

    /**
     * Example: fromWire(" hail ") compares "HAIL" with each wire code and returns HAIL.
     */
    companion object {
        /** Sucht die Klasse zum Wire-Code (Leerraum entfernt, Groß-/Kleinschreibung egal); `null` wenn unbekannt. */
        fun fromWire(code: String): KnownHazard? =
            entries.firstOrNull { it.wireCode == code.trim().uppercase() }
    }
}
