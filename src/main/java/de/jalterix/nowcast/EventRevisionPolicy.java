/*
 * Classifies an incoming source update against the stored revision and status so that replayed or
 * delayed updates cannot override newer state. ACTIVE and PREWARNING count as active, CLEAR,
 * RESOLVED and CANCELLED as closed, and any other or null status is ignored. Older revisions are
 * ignored, and a newer closed update is accepted only while an active registration exists.
 */
package de.jalterix.nowcast;

/** Prevents replayed or delayed source updates from reopening/overwriting newer state. */
public final class EventRevisionPolicy {
    public enum Decision { ACCEPT_ACTIVE, ACCEPT_CLOSED, CONFIRM_ACTIVE, IGNORE }

    private EventRevisionPolicy() {}

    public static boolean active(String status) {
        return "ACTIVE".equals(status) || "PREWARNING".equals(status);
    }

    public static boolean closed(String status) {
        return "CLEAR".equals(status) || "RESOLVED".equals(status) || "CANCELLED".equals(status);
    }

    public static Decision decide(
            long incoming,
            String incomingStatus,
            long current,
            String currentStatus,
            boolean hasActiveRegistration
    ) {
        if (incoming <= 0 || current < 0 || !active(incomingStatus) && !closed(incomingStatus)) {
            return Decision.IGNORE;
        }
        if (incoming < current) return Decision.IGNORE;
        // At an equal revision, 5/ACTIVE over 5/ACTIVE confirms, while 5/CLEAR over 5/ACTIVE, or a
        // null current status, is ignored.
        if (incoming == current) {
            return active(incomingStatus)
                    && incomingStatus.equals(currentStatus)
                    ? Decision.CONFIRM_ACTIVE
                    : Decision.IGNORE;
        }
        if (closed(incomingStatus)) {
            return hasActiveRegistration ? Decision.ACCEPT_CLOSED : Decision.IGNORE;
        }
        return Decision.ACCEPT_ACTIVE;
    }
}
