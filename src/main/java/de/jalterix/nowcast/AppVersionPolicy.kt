/*
 * Classifies an installed app version as current, recommended for update, or required to update by
 * comparing dotted version strings number by number; the longer decide lets integer codes settle
 * the recommended check once the minimum check passes.
 */
package de.jalterix.nowcast

object AppVersionPolicy {
    // Numeric version components; anything after '-' is ignored and non-numeric parts count as 0.
    private fun parts(value: String): List<Int> = value
        .trim()
        .substringBefore('-')
        .split('.', '_')
        .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    /**
     * Missing trailing parts count as 0, so "1.2" equals "1.2.0", and "1.10" beats "1.9" because
     * parts compare as numbers.
     */
    fun compare(left: String, right: String): Int {
        val leftParts = parts(left)
        val rightParts = parts(right)
        for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
            val result = leftParts.getOrElse(index) { 0 }.compareTo(rightParts.getOrElse(index) { 0 })
            if (result != 0) return result
        }
        return 0
    }

    fun decide(installed: String, recommended: String, minimum: String): AppUpdateKind = when {
        // Blank thresholds are skipped, and the minimum check runs first so REQUIRED outranks
        // RECOMMENDED.
        minimum.isNotBlank() && compare(installed, minimum) < 0 -> AppUpdateKind.REQUIRED
        recommended.isNotBlank() && compare(installed, recommended) < 0 -> AppUpdateKind.RECOMMENDED
        else -> AppUpdateKind.CURRENT
    }

    fun decide(
        installed: String,
        installedCode: Int,
        recommended: String,
        recommendedCode: Int,
        minimum: String,
    ): AppUpdateKind = when {
        minimum.isNotBlank() && compare(installed, minimum) < 0 -> AppUpdateKind.REQUIRED
        // Codes 40 versus 42 give RECOMMENDED whatever the version strings say.
        recommendedCode > 0 -> if (installedCode < recommendedCode) AppUpdateKind.RECOMMENDED else AppUpdateKind.CURRENT
        else -> decide(installed, recommended, minimum)
    }
}
