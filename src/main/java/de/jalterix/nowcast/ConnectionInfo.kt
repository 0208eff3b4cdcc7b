/*
 * Connection status snapshot; the defaults mean no server check has succeeded yet.
 */
package de.jalterix.nowcast

data class ConnectionInfo(
    val state: String = "UNKNOWN",
    val detail: String = "Noch keine Serverprüfung",
    val lastSuccessAt: Long = 0
)
