/*
 * Returns a rejection reason for a warning, or null when it counts as valid. Checks run in order:
 * fresh structured confirmation, active status, then a non-blank ISO-8601 observed end that must
 * lie in the future. Without an end, only the SOURCE_CONTROLLED_OR_NEXT_REVISION policy passes.
 */
package de.jalterix.nowcast;

import java.time.Instant;

/** Owns the mandatory validity gate and fail-closed reason for invalid warning lifetime. */
public final class WarningValidityPolicy {
    private WarningValidityPolicy() {}

    public static String rejection(
            String status, String observedEnd, String endPolicy,
            boolean validityFresh, boolean structuredActive, long now
    ) {
        if (!validityFresh || !structuredActive) return "EVENT_NOT_FRESHLY_CONFIRMED";
        if (!"ACTIVE".equals(status) && !"PREWARNING".equals(status)) return "EVENT_NOT_ACTIVE";
        if (observedEnd != null && !observedEnd.trim().isEmpty()) {
            try {
                // An end equal to now already counts as reached.
                return Instant.parse(observedEnd).toEpochMilli() > now ? null : "EVENT_END_REACHED";
            } catch (RuntimeException ignored) {
                return "EVENT_END_INVALID";
            }
        }
        return "SOURCE_CONTROLLED_OR_NEXT_REVISION".equals(endPolicy)
                ? null : "END_POLICY_MISSING_OR_UNKNOWN";
    }
}
