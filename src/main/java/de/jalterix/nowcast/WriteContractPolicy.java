package de.jalterix.nowcast;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** Normalizes and builds the required writes of the technical integration contract. */
public final class WriteContractPolicy {
    public enum AckPhase { FETCHED, RECEIVED, VALIDATED, MATCHED, NOTIFIED, SPOKEN, FAILED }

    private WriteContractPolicy() {}

    public static String phase(String raw) {
        // Throws IllegalArgumentException for unknown phases and NullPointerException for null;
        // case and surrounding spaces are ignored.
        return AckPhase.valueOf(raw.trim().toUpperCase(Locale.ROOT)).name();
    }

    public static String answer(String raw) {
        String value = raw.trim().toUpperCase(Locale.ROOT);
        if (!value.equals("YES") && !value.equals("NO") && !value.equals("UNKNOWN")) {
            throw new IllegalArgumentException("Unsupported rain answer");
        }
        return value;
    }

    /** Deterministic per installation, event, event revision and phase, so retries yield the same ACK id. */
    public static String ackId(String installationId, String eventId, long eventRevision, String phase) {
        if (installationId == null || installationId.trim().isEmpty()
                || eventId == null || eventId.trim().isEmpty() || eventRevision <= 0) {
            throw new IllegalArgumentException("ACK identity missing");
        }
        // Length prefixes keep different installation and event id splits from producing the same seed;
        // the phase is normalised so casing variants give one id.
        String seed = "TWWR:ACK_V2:" + installationId.length() + ":" + installationId + eventId.length() + ":" + eventId + ":" + eventRevision + ":" + phase(phase);

        // Name-based UUID, so the same inputs always give the same string.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static boolean isUuid(String value) {
        if (value == null) return false;
        // The round trip rejects inputs that UUID.fromString still parses, such as shortened
        // groups, while allowing upper case.
        try { return UUID.fromString(value).toString().equalsIgnoreCase(value); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    /** An explicit retry hint wins; otherwise timeout, rate limit or 5xx remain retryable. */
    public static boolean retryable(int statusCode, Boolean retryHint) {
        // These client errors are final and ignore any retry hint; only 408 and 429 stay eligible
        // among 4xx codes.
        if (statusCode == 401 || statusCode == 403 || statusCode == 412 || (statusCode >= 400 && statusCode < 500
                && statusCode != 408 && statusCode != 429)) return false;
        // Status 0 stands for no response, such as a timeout.
        return retryHint != null ? retryHint : statusCode == 0
                || statusCode == 408 || statusCode == 429 || statusCode >= 500 && statusCode <= 599;
    }

    public static long retryDelayMillis(int attempt, long retryAfterSeconds) {
        // Exponent capped at 7: attempt 1 waits 30 s, attempt 8 and later 3840 s, capped to one
        // hour.
        long exponent = Math.min(Math.max(attempt - 1, 0), 7);
        long backoff = Math.min(3_600_000L, 30_000L * (1L << exponent));
        // The seconds cap keeps the conversion to milliseconds from overflowing; negative hints
        // become zero, and the longer of backoff and hint wins.
        long hinted = Math.max(0L, Math.min(retryAfterSeconds, 9_223_372_036_854_775L)) * 1_000L;
        return Math.max(backoff, hinted);
    }
}
