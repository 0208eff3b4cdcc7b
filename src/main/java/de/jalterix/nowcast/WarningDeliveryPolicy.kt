/*
 * Compares an incoming warning with its last recorded state and picks one of four actions.
 * Severity uses a numeric rank in which unknown colours score zero.
 */
package de.jalterix.nowcast

/**
 * Decides how a warning event is delivered, given what was recorded for it before.
 */
internal object WarningDeliveryPolicy {
    enum class Action { IGNORE, UPDATE, ALERT, CLEAR }

    fun rank(severity: String): Int = when (severity) {
        "PURPLE" -> 4
        "RED" -> 3
        "YELLOW" -> 2
        "BLUE" -> 1
        else -> 0
    }

    /**
     * Stale, unconfirmed or not-newer revisions are ignored first. With RED active before, YELLOW
     * with the same hazards gives UPDATE, a new hazard gives ALERT, and ORANGE gives IGNORE.
     */
    fun decide(event: WarningSummary, previous: Seen?, fresh: Boolean, clearAllowed: Boolean): Action {
        if (!fresh || !event.confirmed || previous != null && event.revision <= previous.revision) {
            return Action.IGNORE
        }
        if (event.status in setOf("CLEAR", "RESOLVED", "CANCELLED")) {
            return if (clearAllowed && previous?.active == true) Action.CLEAR else Action.IGNORE
        }
        if (event.status !in setOf("ACTIVE", "PREWARNING") || rank(event.severity) == 0) {
            return Action.IGNORE
        }
        // Escalation to a higher rank, or an event that was not active before, falls through to
        // ALERT.
        if (previous?.active == true && rank(event.severity) <= rank(previous.severity)) {
            return if (event.hazards.any { it !in previous.hazards }) Action.ALERT else Action.UPDATE
        }
        return Action.ALERT
    }

    data class Seen(val revision: Long, val severity: String, val active: Boolean, val hazards: Set<String>)
}
