/*
 * Treats the app as already set up if any one stored item is present.
 */
package de.jalterix.nowcast

object FirstRunPolicy {
    fun isExistingInstallation(
        hasLocation: Boolean,
        hasMonitoringSetting: Boolean,
        hasCredentials: Boolean
    ): Boolean = hasLocation || hasMonitoringSetting || hasCredentials
}
