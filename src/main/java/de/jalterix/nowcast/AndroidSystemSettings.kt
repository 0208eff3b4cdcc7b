/*
 * Turns each Target into an Android settings intent and launches it as a new task, so any Context
 * can call it. If no activity handles that intent, the general settings screen opens instead.
 * Channel targets share one helper that names the app package and a fixed notification channel id.
 */
package de.jalterix.nowcast

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens native Android settings for notification channels, location access and battery policies. */
object AndroidSystemSettings {
    /**
     * Each constant selects exactly one intent in open; APP and LOCATION_PERMISSION both lead to
     * the app details screen.
     */
    enum class Target {
        APP,
        NOTIFICATIONS,
        PREWARNING_CHANNEL,
        ALARM_CHANNEL,
        EXTREME_CHANNEL,
        LOCATION_PERMISSION,
        LOCATION_SERVICE,
        BACKGROUND_DATA,
        BATTERY,
        SOUND,
        TTS
    }

    fun open(
        context: Context,
        target: Target
    ) {
        // This package URI identifies the app for the screens that take it as intent data: app
        // details and background data.
        val packageUri = Uri.parse("package:${context.packageName}")

        val intent = when (target) {
            Target.APP ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)

            Target.NOTIFICATIONS ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

            Target.PREWARNING_CHANNEL ->
                channelIntent(context, "weather_prewarnings_custom_v4")

            Target.ALARM_CHANNEL ->
                channelIntent(context, "weather_alarms_custom_v4")

            Target.EXTREME_CHANNEL ->
                channelIntent(context, "weather_extreme_custom_v1")

            // No permission-specific screen is used here; the user grants location from the app
            // details page.
            Target.LOCATION_PERMISSION ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)

            Target.BACKGROUND_DATA ->
                Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, packageUri)

            Target.LOCATION_SERVICE ->
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

            Target.BATTERY ->
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

            Target.SOUND ->
                Intent(Settings.ACTION_SOUND_SETTINGS)

            // A raw action string, unlike the other targets, which use Settings constants.
            Target.TTS -> Intent("com.android.settings.TTS_SETTINGS")
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The fallback startActivity sits outside the try, so an ActivityNotFoundException from it
        // reaches the caller.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * The channel id must match a channel the app created for the screen to show that channel.
     */
    private fun channelIntent(context: Context, channelId: String): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
}
