/*
 * Extracts schema version information from JSON response envelopes: the version a response
 * declares, the versions a bootstrap response advertises, and a label from SchemaCompatibility.
 * Only opt accessors are used, so missing or mistyped keys give null or empty results rather than
 * exceptions. Blank strings count as absent.
 */
package de.jalterix.nowcast

import org.json.JSONArray
import org.json.JSONObject

object ApiSchema {
    /**
     * Returns the first non-blank schema version found among the known envelope locations,
     * checking the top-level and embedded "data" fields in a fixed order.
     */
    fun declaredVersion(envelope: JSONObject): String? {
        val data = envelope.optJSONObject("data")
        // All six lookups run before one is chosen, and list order is priority order: a blank
        // top-level schemaVersion with data.schemaVersion "2" yields "2".
        val fields = listOf(
            nonBlank(envelope, "schemaVersion"),
            data?.let { nonBlank(it, "schemaVersion") },
            data?.optJSONObject("schema")?.let { nonBlank(it, "version") },
            envelope.optJSONObject("schema")?.let { nonBlank(it, "version") },
            data?.optJSONObject("meta")?.let { nonBlank(it, "schemaVersion") },
            envelope.optJSONObject("meta")?.let { nonBlank(it, "schemaVersion") }
        )

        return fields.filterNotNull().firstOrNull()
    }

    fun supportedVersionsFromBootstrap(envelope: JSONObject): List<String> {
        // Without a data object, nothing is supported.
        val data = envelope.optJSONObject("data") ?: return emptyList()
        val arrays = listOf(
            data.optJSONArray("supportedSchemaVersions"),
            data.optJSONArray("supportedSchemas"),
            data.optJSONObject("schema")?.optJSONArray("supportedVersions")
        )

        // Arrays are merged in list order and distinct keeps first occurrences: ["1","2"] then
        // ["2","3"] gives ["1","2","3"].
        return arrays
            .filterNotNull()
            .flatMap { array -> strings(array) }
            .distinct()
    }

    /**
     * A null version means none was declared, so support is not checked.
     */
    fun compatibilityLabel(version: String?): String =
        when {
            version == null -> "UNKNOWN"
            SchemaCompatibility.isSupported(version) -> "SUPPORTED"
            else -> "UNSUPPORTED"
        }

    private fun strings(array: JSONArray): List<String> =
        buildList {
            for (index in 0 until array.length()) {
                // Entries are trimmed, and blank ones are skipped.
                array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }

    /**
     * The empty default makes a missing key blank, which then becomes null.
     */
    private fun nonBlank(obj: JSONObject, key: String): String? =
        obj.optString(key, "").trim().takeIf { it.isNotBlank() }
}
