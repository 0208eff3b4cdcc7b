/*
 * Holds a snapshot of reported system status. Text fields default to "UNKNOWN" or empty, and the
 * nullable flags stay null until they are known, so an unknown value remains distinct from false.
 */
package de.jalterix.nowcast

data class SystemView(
    val overall: String = "UNKNOWN",
    val warning: String = "UNKNOWN",
    val publication: String = "UNKNOWN",
    val maps: String = "UNKNOWN",
    val tracking: String = "UNKNOWN",
    val softwareVersion: String = "",
    val contractVersion: String = "",
    val schemaVersion: String = "UNKNOWN",
    val schemaSupportedByApp: Boolean? = null,
    val weatherWarningsMayBeIncomplete: Boolean? = null,
    val trackingWarningRights: Boolean = false,
    val mapWarningDecisionDependency: Boolean = false,
    val unavailableMapLayers: List<String> = emptyList()
)
