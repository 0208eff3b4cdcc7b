/*
 * Decides whether a newer app build should be installed and keeps that decision between runs.
 * check() fetches a bootstrap envelope at most once an hour unless forced, and fromBootstrap turns
 * it into an AppUpdateStatus. That status is stored as JSON and either posts a single notification
 * or cancels it. cached() reads the stored JSON back through parseCached and normalizeCached, so
 * the answer always reflects the installed build. Download URLs pass isSafeDownloadUrl both when
 * parsed and again before they are opened.
 */
package de.jalterix.nowcast

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.net.URI
import java.util.Locale
import org.json.JSONObject

object AppUpdateManager {
    const val EXTRA_OPEN_UPDATE = "openAppUpdate"

    private const val STATUS_KEY = "v313UpdateStatus"
    private const val CHECKED_AT_KEY = "v313UpdateCheckedAt"
    private const val NOTIFIED_VERSION_KEY = "v313UpdateNotifiedVersion"
    private const val CHANNEL_ID = "twwr_app_updates_v1"
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, so unforced checks hit the network at most once per hour.
     */
    private const val CHECK_INTERVAL_MS = 60L * 60L * 1000L
    private val allowedDownloadHosts = setOf(
        "radar-app.example",
        "www.radar-app.example",
        "staging-api.radar-app.example"
    )

    fun cached(context: Context): AppUpdateStatus {
        return normalizeCached(parseCached(LegacyStores(context).string(STATUS_KEY, "")))
    }

    fun check(context: Context, force: Boolean = false): AppUpdateStatus {
        val stores = LegacyStores(context)
        val now = System.currentTimeMillis()
        // The stored timestamp defaults to 0, so the first call always fetches, and `force` skips
        // the throttle entirely.
        if (!force && now - stores.long(CHECKED_AT_KEY, 0L) < CHECK_INTERVAL_MS) {
            // Even without fetching, the normalized status is written back, and a stale
            // notification is removed once the installed build no longer needs an update.
            return cached(context).also { status ->
                stores.setString(STATUS_KEY, status.toJson().toString())
                if (!status.available) {
                    context.getSystemService(NotificationManager::class.java).cancel(313)
                }
            }
        }
        val status = try {
            fromBootstrap(TwwrApi(context.applicationContext, stores).bootstrap(), now)
        } catch (exception: Exception) {
            // A failed fetch keeps the last known fields and records only the time and the error
            // text, including the `require` messages thrown by fromBootstrap.
            cached(context).copy(
                checkedAt = now,
                lastError = exception.message ?: "Update-Prüfung nicht möglich"
            )
        }
        // The timestamp is stored after failures too, so an error also throttles retries for an
        // hour.
        stores.setLong(CHECKED_AT_KEY, now)
        stores.setString(STATUS_KEY, status.toJson().toString())
        if (status.available) {
            notifyAvailable(context, stores, status)
        } else {
            context.getSystemService(NotificationManager::class.java).cancel(313)
        }
        return status
    }

    internal fun fromBootstrap(envelope: JSONObject, checkedAt: Long = System.currentTimeMillis()): AppUpdateStatus {
        // `require` throws IllegalArgumentException with the given message, which rejects the
        // whole envelope.
        require(ContractCompatibility.isSupported(ContractCompatibility.declaredVersion(envelope))) {
            "Update-Antwort verwendet einen nicht unterstützten Contract"
        }
        // The schema check applies only when the envelope declares a schema version.
        ApiSchema.declaredVersion(envelope)?.let { require(SchemaCompatibility.isSupported(it)) {
            "Update-Antwort verwendet ein nicht unterstütztes Schema"
        } }
        val data = envelope.optJSONObject("data") ?: JSONObject()
        val appUpdate = data.optJSONObject("appUpdate") ?: JSONObject()
        // Keys inside `appUpdate` take precedence over the top-level `data` fallbacks. With
        // `{"recommendedVersion":" ","versionName":"2.1"}` the result is "2.1".
        val recommendedVersion = appUpdate.first("recommendedVersion", "versionName")
            ?: data.first("recommendedAppVersion") ?: ""
        // A missing code becomes 0 and a negative code is clamped to 0.
        val recommendedVersionCode = appUpdate.optInt("versionCode", 0).coerceAtLeast(0)
        val minimumVersion = appUpdate.first("minimumVersion")
            ?: data.first("minimumSupportedAppVersion") ?: ""
        val downloadUrl = (appUpdate.first("downloadUrl", "apkUrl")
            ?: data.first("updateUrl", "apkUrl"))
            ?.takeIf { isSafeDownloadUrl(it) }
        val kind = AppVersionPolicy.decide(
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
            recommendedVersion,
            recommendedVersionCode,
            minimumVersion
        )
        return AppUpdateStatus(
            kind = kind,
            recommendedVersion = recommendedVersion,
            recommendedVersionCode = recommendedVersionCode,
            minimumVersion = minimumVersion,
            downloadUrl = downloadUrl,
            message = appUpdate.first("message") ?: when (kind) {
                AppUpdateKind.REQUIRED -> "Diese App-Version wird nicht mehr unterstützt."
                AppUpdateKind.RECOMMENDED -> "Eine neuere App-Version ist verfügbar."
                AppUpdateKind.CURRENT -> "Die App ist aktuell."
            },
            checkedAt = checkedAt
        )
    }

    fun openDownload(context: Context, status: AppUpdateStatus): Boolean {
        // The URL is validated again because the status may come from stored JSON rather than a
        // fresh parse.
        val url = status.downloadUrl?.takeIf { isSafeDownloadUrl(it) } ?: return false
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // startActivity throws if no app handles the intent, and runCatching turns that into
            // false.
            true
        }.getOrDefault(false)
    }

    // Re-evaluates a stored status against the installed app version.
    internal fun normalizeCached(value: AppUpdateStatus): AppUpdateStatus {
        // A status saved under an older build may no longer apply, so its kind is recomputed from
        // this build's version name and code.
        val expected = AppVersionPolicy.decide(
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
            value.recommendedVersion,
            value.recommendedVersionCode,
            value.minimumVersion
        )
        return value.copy(
            kind = expected,
            installedVersion = BuildConfig.VERSION_NAME,
            message = if (expected == AppUpdateKind.CURRENT && value.kind != AppUpdateKind.CURRENT) {
                "Die App ist aktuell."
            } else {
                value.message
            }
        )
    }

    internal fun isSafeDownloadUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        // Kotlin's nullable `equals` returns false for a URI with no scheme, and a malformed
        // string makes URI() throw, which gives false.
        uri.scheme.equals("https", ignoreCase = true)
            && uri.host?.lowercase(Locale.ROOT) in allowedDownloadHosts
            && (uri.port == -1 || uri.port == 443)
            && uri.userInfo == null
            && uri.fragment == null
            && uri.path?.lowercase(Locale.ROOT)?.endsWith(".apk") == true
            && uri.normalize().path == uri.path
    }.getOrDefault(false)

    private fun notifyAvailable(context: Context, stores: LegacyStores, status: AppUpdateStatus) {
        // Each recommended version is announced only once. The key is saved only after notify, so
        // a return caused by missing permission lets a later check try again.
        if (stores.string(NOTIFIED_VERSION_KEY, "") == status.recommendedVersion) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        // Creating a channel that already exists does nothing, so this can run on every
        // notification.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "App-Updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_UPDATE, true)
        val pendingIntent = PendingIntent.getActivity(
            context,
            313,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val contentText = if (status.mandatory) {
            "Update auf ${status.recommendedVersion} erforderlich"
        } else {
            "Version ${status.recommendedVersion} verfügbar"
        }
        manager.notify(
            313,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("WetterWarnung aktualisieren")
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(status.message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
        )
        stores.setString(NOTIFIED_VERSION_KEY, status.recommendedVersion)
    }

    private fun JSONObject.first(vararg keys: String): String? {
        for (key in keys) {
            // A JSON null reads back as the text "null", so that text counts as absent, just like
            // blank values.
            val value = optString(key, "").trim()
            if (value.isNotBlank() && value != "null") return value
        }
        return null
    }

    private fun AppUpdateStatus.toJson(): JSONObject = JSONObject()
        .put("kind", kind.name)
        .put("installedVersion", installedVersion)
        .put("recommendedVersion", recommendedVersion)
        .put("recommendedVersionCode", recommendedVersionCode)
        .put("minimumVersion", minimumVersion)
        .put("downloadUrl", downloadUrl ?: JSONObject.NULL)
        .put("message", message)
        .put("checkedAt", checkedAt)
        .put("lastError", lastError ?: JSONObject.NULL)

    /**
     * Missing or malformed stored JSON yields a default CURRENT status instead of throwing.
     */
    private fun parseCached(raw: String): AppUpdateStatus = runCatching {
        val json = JSONObject(raw)
        AppUpdateStatus(
            kind = runCatching { AppUpdateKind.valueOf(json.optString("kind")) }
                .getOrDefault(AppUpdateKind.CURRENT),
            installedVersion = json.optString("installedVersion", BuildConfig.VERSION_NAME),
            recommendedVersion = json.optString("recommendedVersion"),
            recommendedVersionCode = json.optInt("recommendedVersionCode", 0),
            minimumVersion = json.optString("minimumVersion"),
            downloadUrl = json.optString("downloadUrl").takeIf { it.isNotBlank() && it != "null" },
            message = json.optString("message"),
            checkedAt = json.optLong("checkedAt"),
            lastError = json.optString("lastError").takeIf { it.isNotBlank() && it != "null" }
        )
    }.getOrDefault(AppUpdateStatus())
}
