/*
 * Holds the outcome of one update check as an immutable value. `available` and `mandatory` derive
 * only from `kind`, so they cannot disagree with it.
 */
package de.jalterix.nowcast

data class AppUpdateStatus(
    val kind: AppUpdateKind = AppUpdateKind.CURRENT,
    val installedVersion: String = BuildConfig.VERSION_NAME,
    val recommendedVersion: String = "",
    val recommendedVersionCode: Int = 0,
    val minimumVersion: String = "",
    val downloadUrl: String? = null,
    val message: String = "",
    val checkedAt: Long = 0L,
    val lastError: String? = null
) {
    val available: Boolean get() = kind != AppUpdateKind.CURRENT
    val mandatory: Boolean get() = kind == AppUpdateKind.REQUIRED
}
