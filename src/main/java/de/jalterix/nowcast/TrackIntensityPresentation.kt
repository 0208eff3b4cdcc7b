/*
 * Turns a radar cell's intensity data into an ARGB colour, held as a Long, and a German display
 * label. argb tries each colour source in priority order, and every helper returns null to hand
 * over to the next one. label keeps its own keyword table, separate from the colour table, so one
 * keyword can fall into different bands for label and colour.
 */
package de.jalterix.nowcast

object TrackIntensityPresentation {
    /**
     * Resolves the display colour: a supplied hex colour wins, then the textual
     * intensity class, then the numeric [intensityValue], then [FALLBACK].
     */
    fun argb(intensity: String?, suppliedColor: String?, intensityValue: Double? = null): Long =
        parseHex(suppliedColor)
            ?: classColor(intensity)
            ?: valueColor(intensityValue)
            ?: FALLBACK

    /**
     * Matching ignores case after trimming. Numeric classes such as "2" or "INTENSITY_2" are not
     * in this table, so they get "Radarzelle".
     */
    fun label(intensity: String?): String = when (intensity?.trim()?.uppercase()) {
        "LIGHT", "BLUE", "PREWARN", "PREWARNING" -> "Leichter Regen"
        "MODERATE", "GREEN", "LOW" -> "Mäßiger Regen"
        "HEAVY", "YELLOW", "MEDIUM" -> "Starker Regen"
        "VERY_HEAVY", "ORANGE", "ELEVATED" -> "Sehr starker Regen"
        "EXTREME", "PURPLE", "VIOLET", "RED", "SEVERE", "HIGH", "EXCEPTIONAL" -> "Extremer Regen"
        "TRACE" -> "Niederschlagsspur"
        null -> "Radarzelle"
        else -> "Radarzelle"
    }

    private fun classColor(intensity: String?): Long? = when (intensity?.trim()?.uppercase()) {
        "INTENSITY_0", "0", "BLUE", "PREWARN", "PREWARNING" -> 0xFF1E88E5
        "INTENSITY_1", "1", "GREEN", "LOW" -> 0xFF43A047
        "INTENSITY_2", "2", "YELLOW", "MEDIUM", "MODERATE" -> 0xFFFFC107
        "INTENSITY_3", "3", "ORANGE", "ELEVATED" -> 0xFFFF8C00
        "INTENSITY_4", "4", "RED", "SEVERE", "HIGH" -> 0xFFE53935
        "INTENSITY_5", "5", "PURPLE", "VIOLET", "VERY_HIGH", "EXTREME" -> 0xFF9C27B0
        else -> null
    }

    private fun valueColor(value: Double?): Long? {
        // NaN, infinite or negative values return null, so argb falls back to FALLBACK. For
        // example, 7.3 fails the 25 and 10 checks and meets 5.0, giving orange.
        val amount = value?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
        return when {
            amount >= 25.0 -> 0xFF9C27B0
            amount >= 10.0 -> 0xFFE53935
            amount >= 5.0 -> 0xFFFF8C00
            amount >= 2.0 -> 0xFFFFC107
            amount >= 0.5 -> 0xFF43A047
            else -> 0xFF1E88E5
        }
    }

    private fun parseHex(raw: String?): Long? {
        val text = raw?.trim()?.removePrefix("#") ?: return null
        // Only exactly six hex digits pass, so three-digit or eight-digit forms return null.
        if (!Regex("[0-9A-Fa-f]{6}").matches(text)) return null
        // Full alpha is ORed onto the RGB value, so "#1E88E5" becomes 0xFF1E88E5.
        return 0xFF000000L or text.toLong(16)
    }

    private const val FALLBACK = 0xFF39D7FF
}
