package de.jalterix.nowcast;

/** Monitoring timing policy without Android dependencies. */
public final class MonitoringTimingPolicy {
    public static final long CHECK_INTERVAL_MS = 5 * 60 * 1_000L;
    private static final long MAX_FIX_AGE_MS = 2 * 60 * 1_000L;
    private static final long MAX_FUTURE_SKEW_MS = 30 * 1_000L;
    private static final float MIN_MOVEMENT_METRES = 1_000f;

    private MonitoringTimingPolicy() {}

    /**
     * @param realtimePriority true for the regular check interval, false for a three times longer one.
     */
    public static long locationInterval(boolean realtimePriority) {
        // Low priority gives 15 minutes instead of 5.
        return realtimePriority ? CHECK_INTERVAL_MS : CHECK_INTERVAL_MS * 3;
    }

    public static boolean validLocation(
            long now,
            long fixTime,
            double latitude,
            double longitude
    ) {
        // Rejects fixes older than two minutes or more than 30 seconds in the future; a zero or
        // negative fix time is invalid.
        return Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && latitude >= -90.0
                && latitude <= 90.0
                && longitude >= -180.0
                && longitude <= 180.0
                && fixTime > 0
                && fixTime <= now + MAX_FUTURE_SKEW_MS
                && now - fixTime <= MAX_FIX_AGE_MS;
    }

    public static boolean movedEnough(float metres) {
        // NaN or infinite distances never count as movement; 999 metres does not, 1000 does.
        return Float.isFinite(metres) && metres >= MIN_MOVEMENT_METRES;
    }

    /**
     * Time left until the next 5-minute check, at least one second.
     */
    public static long nextDelay(long lastRun, long now) {
        // A last run in the future is treated as zero elapsed. Example: 4.5 minutes elapsed leaves
        // 30000 ms; 10 minutes elapsed clamps to 1000 ms.
        long elapsed = Math.max(0, now - lastRun);
        return Math.max(1_000, CHECK_INTERVAL_MS - elapsed);
    }
}
