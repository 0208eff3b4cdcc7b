/*
 * Holds one weather warning's identity, revision, severity, texts and hazard lists, with optional
 * validity, source and tracking fields; when omitted, these default to an active, confirmed
 * warning with empty extras.
 */
package de.jalterix.nowcast

data class WarningSummary(
    val eventId: String,
    val revision: Long,
    val severity: String,
    val title: String,
    val body: String,
    val hazards: List<String>,
    val knownHazards: Set<KnownHazard> = emptySet(),
    val status: String = "ACTIVE",
    val issuedAt: String? = null,
    val validUntil: String? = null,
    val speech: String = "",
    val changeKind: String = "",
    val sources: List<SourceCredit> = emptyList(),
    val trackId: String? = null,
    val confirmed: Boolean = true,
    val validUntilPolicy: String? = null,
)
