/*
 * Keeps a per-event delivery record inside a caller-supplied JSON object, which is changed in
 * place. record writes the state under a prefixed key and removes other keys naming the same id.
 * previous reads back the highest-revision entry among all matching keys, and activeEventIds lists
 * the ids whose best entry is active.
 */
package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Ledger of delivered warning events, stored in a JSON object keyed by event id.
 */
internal object WarningDeliveryLedger {
    private const val PREFIX = "event|"

    fun key(eventId: String): String = "$PREFIX$eventId"

    /**
     * Returns null when no matching key holds a JSON object. A key "x|evt" at revision 5 beats
     * "event|evt" at revision 3.
     */
    fun previous(ledger: JSONObject, eventId: String): WarningDeliveryPolicy.Seen? {
        // Start from the direct key, then prefer any matching entry with a higher revision.
        var best: JSONObject? = ledger.optJSONObject(key(eventId))
        // A missing revision counts as -1, so any entry at revision 0 or more replaces it. Ties
        // keep the earlier pick.
        var bestRevision = best?.optLong("revision", -1L) ?: -1L
        fun consider(value: JSONObject?) {
            val revision = value?.optLong("revision", -1L) ?: -1L
            if (revision > bestRevision) {
                best = value
                bestRevision = revision
            }
        }
        val suffix = "|$eventId"
        val keys = ledger.keys()
        while (keys.hasNext()) {
            val current = keys.next()
            // The prefixed key also ends with the suffix, so it is checked twice, which has no
            // effect under the strict comparison.
            if (current == eventId || current.endsWith(suffix)) consider(ledger.optJSONObject(current))
        }
        return best?.let(::toSeen)
    }

    fun activeEventIds(ledger: JSONObject): List<String> {
        val ids = linkedSetOf<String>()
        val keys = ledger.keys()
        while (keys.hasNext()) {
            val raw = keys.next()
            val eventId = when {
                raw.startsWith(PREFIX) -> raw.removePrefix(PREFIX)
                // A key like "a|b|evt" yields the text after the last bar, "evt".
                raw.contains('|') -> raw.substringAfterLast('|')
                else -> raw
            }.trim()
            // Ids that are not 1 to 160 letters, digits or _ . : - are skipped. The linked set
            // drops duplicates from several keys naming one event.
            if (eventId.matches(Regex("[A-Za-z0-9_.:-]{1,160}"))) ids.add(eventId)
        }
        // Each id is resolved again through previous, so activity comes from its highest-revision
        // entry.
        return ids.filter { previous(ledger, it)?.active == true }.sorted()
    }

    @Throws(JSONException::class)
    fun record(
        ledger: JSONObject,
        event: WarningSummary,
        active: Boolean,
        action: WarningDeliveryPolicy.Action,
    ) {
        val state = JSONObject()
            .put("revision", event.revision)
            .put("severity", event.severity)
            .put("active", active)
            .put("hazards", JSONArray(event.hazards))
            .put("lastAction", action.name)
            .put("updatedAt", System.currentTimeMillis())
        // Overwrites any earlier prefixed entry, leaving one canonical key per event.
        ledger.put(key(event.eventId), state)
        // Remove every other key that refers to the same event id.
        val suffix = "|${event.eventId}"
        // Matching keys are copied to a list first, so the ledger is not modified while its key
        // iterator is in use.
        ledger.keys().asSequence()
            .filter { current -> current != key(event.eventId) && (current == event.eventId || current.endsWith(suffix)) }
            .toList()
            .forEach(ledger::remove)
    }

    /**
     * Absent fields fall back to revision 0, empty severity and inactive. Blank or missing hazard
     * strings are dropped.
     */
    private fun toSeen(value: JSONObject): WarningDeliveryPolicy.Seen {
        val array = value.optJSONArray("hazards")
        val hazards = buildSet {
            for (index in 0 until (array?.length() ?: 0)) array?.optString(index)?.takeIf(String::isNotBlank)?.let(::add)
        }
        return WarningDeliveryPolicy.Seen(
            revision = value.optLong("revision", 0L),
            severity = value.optString("severity", ""),
            active = value.optBoolean("active", false),
            hazards = hazards,
        )
    }
}
