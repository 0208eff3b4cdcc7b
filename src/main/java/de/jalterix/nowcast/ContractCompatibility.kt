/*
 * Reads contract version strings from JSON envelopes and compares them with the single version
 * this client accepts.
 */
package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONObject

object ContractCompatibility {
    const val CURRENT = "2.1"

    /**
     * Only an exact match after trimming counts, so null gives false, and "2.10" fails.
     */
    fun isSupported(contract: String?): Boolean = contract?.trim() == CURRENT

    /**
     * Checks five locations in a fixed order and returns the first non-blank trimmed value, so a
     * top-level contractVersion wins over data or meta; null if none.
     */
    fun declaredVersion(envelope: JSONObject): String? {
        val data = envelope.optJSONObject("data")
        return sequenceOf(
            nonBlank(envelope, "contractVersion"),
            data?.let { nonBlank(it, "contractVersion") },
            envelope.optJSONObject("contract")?.let { nonBlank(it, "version") },
            data?.optJSONObject("contract")?.let { nonBlank(it, "version") },
            envelope.optJSONObject("meta")?.let { nonBlank(it, "contractVersion") }
        ).filterNotNull().firstOrNull()
    }

    /**
     * Merges up to three arrays in order, skipping blank entries and duplicates; no data object
     * gives an empty list.
     */
    fun supportedVersionsFromBootstrap(envelope: JSONObject): List<String> {
        val data = envelope.optJSONObject("data") ?: return emptyList()
        return sequenceOf<JSONArray?>(
            data.optJSONArray("supportedContractVersions"),
            data.optJSONArray("supportedContracts"),
            data.optJSONObject("contract")?.optJSONArray("supportedVersions")
        ).filterNotNull().flatMap { values ->
            buildList {
                for (index in 0 until values.length()) {
                    val value = values.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
        }.distinct().toList()
    }

    /**
     * Absent or blank keys yield null.
     */
    private fun nonBlank(obj: JSONObject, key: String): String? =
        obj.optString(key, "").trim().takeIf { it.isNotBlank() }
}
