/*
 * Describes one status row: a title, a detail, a nullable ok flag and a system-settings target.
 */
package de.jalterix.nowcast

data class StatusEntry(val title: String, val detail: String, val ok: Boolean?, val target: AndroidSystemSettings.Target)
