/*
 * Turns a batch of weather warning events into Android notifications, choosing for each event
 * whether to alert, update, post an all-clear or skip it. process looks up each event's previous
 * delivery in the ledger and asks WarningDeliveryPolicy for an action based on data freshness. It
 * then applies the monitoring, permission, validity, user-filter and channel checks, and audits
 * every rejection with a reason. Otherwise it posts the notification, records the ledger and
 * history, and for alerts may queue audio played by the app. toneKey, defaultTone and toneUri map
 * an event to a tone setting key, its default tone name and a playable Uri.
 */
package de.jalterix.nowcast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object WarningNotifications {
    /**
     * Android keeps channel settings under the id, so changing one of these strings creates a new
     * channel instead of altering the existing one.
     */
    private const val PREWARNING_CHANNEL = "weather_prewarnings_custom_v4"
    private const val ALARM_CHANNEL = "weather_alarms_custom_v4"
    private const val EXTREME_CHANNEL = "weather_extreme_custom_v1"

    @Synchronized
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        listOf(
            Triple(PREWARNING_CHANNEL, "Blau/Gelb · Vorwarnungen", "TWWR-Vorwarnungen und Wetterwarnungen"),
            Triple(ALARM_CHANNEL, "Rot · Unwetter", "TWWR-Unwetterwarnungen"),
            Triple(EXTREME_CHANNEL, "Violett · extreme Gefahr", "TWWR-Warnungen vor extremer Wettergefahr")
        ).forEach { (id, name, description) ->
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = description
            channel.enableVibration(true)
            // The severity channels carry no sound of their own, so for ALERT actions process
            // hands audible alerting to AlertAudioController unless the user has since assigned a
            // channel sound.
            channel.setSound(null, null)
            // Re-creating an existing channel only refreshes its name and description, so running
            // this before every process call keeps the user's importance and sound choices.
            manager.createNotificationChannel(channel)
        }
    }

    @Synchronized
    fun process(
        context: Context,
        events: List<WarningSummary>,
        freshness: String,
        clearAllowed: Boolean
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        ensureChannels(context)
        val legacy = LegacyStores(context)
        val ledger = legacy.eventLedger()
        for (event in events) {
            val previous = WarningDeliveryLedger.previous(ledger, event.eventId)
            // Any freshness other than FRESH or AGING counts as stale.
            val freshEnough = freshness in setOf("FRESH", "AGING")
            // Clearing needs both FRESH data and the caller's permission, so freshness AGING with
            // clearAllowed true still gives false.
            val clearPermitted = freshness == "FRESH" && clearAllowed
            val action = WarningDeliveryPolicy.decide(event, previous, freshEnough, clearPermitted)
            val terminal = event.status in setOf("CLEAR", "RESOLVED", "CANCELLED")
            // A newer terminal revision closes the event and stops any running alert audio
            if (terminal && clearPermitted && event.revision > (previous?.revision ?: 0L)) {
                // The close is written and saved at once, so it persists even when the code below
                // skips this event.
                WarningDeliveryLedger.record(ledger, event, false, WarningDeliveryPolicy.Action.CLEAR)
                legacy.saveEventLedger(ledger)
                AlertAudioController.cancel(event.eventId)
                // If the policy did not itself choose CLEAR, or notifications are off, the event
                // is closed without a visible all-clear. Otherwise it falls through and posts an
                // all-clear notification.
                if (action != WarningDeliveryPolicy.Action.CLEAR || !manager.areNotificationsEnabled()) {
                    audit(context, event, "CLOSED_SILENTLY")
                    continue
                }
            }
            if (action == WarningDeliveryPolicy.Action.IGNORE) {
                audit(context, event, "REVISION_OR_STATE_IGNORED")
                continue
            }
            // The terminal handling above runs before this check, so closes are still recorded
            // while monitoring is off.
            if (!legacy.settings().monitoring) { audit(context, event, "MONITORING_DISABLED"); continue }
            if (!manager.areNotificationsEnabled()) { audit(context, event, "NOTIFICATION_PERMISSION_DISABLED"); continue }
            // All-clears skip the validity and hazard/level filters, so they are posted even for
            // events the user's filters would block.
            if (action != WarningDeliveryPolicy.Action.CLEAR) {
                // rejection yields a reason string, or null when the event may be shown. A
                // non-null reason is audited and the event skipped.
                WarningValidityPolicy.rejection(event.status, event.validUntil, event.validUntilPolicy, true, event.confirmed, System.currentTimeMillis())?.let {
                    audit(context, event, it); continue
                }
                if (!enabled(legacy, event)) { audit(context, event, "USER_HAZARD_OR_LEVEL_FILTER"); continue }
            }
            val toneKey = toneKey(event)
            val tone = legacy.string(toneKey, defaultTone(toneKey))
            // Only PURPLE and RED get their own channels; BLUE, YELLOW or any unknown severity
            // goes to the prewarning channel.
            val channel = when (event.severity) { "PURPLE" -> EXTREME_CHANNEL; "RED" -> ALARM_CHANNEL; else -> PREWARNING_CHANNEL }
            val channelState = manager.getNotificationChannel(channel)
            // IMPORTANCE_NONE means the user blocked the channel. A missing channel (null) is not
            // treated as blocked.
            if (channelState != null && channelState.importance == NotificationManager.IMPORTANCE_NONE) {
                audit(context, event, "WARNING_CHANNEL_DISABLED")
                continue
            }
            val launch = Intent(context, MainActivity::class.java).putExtra("eventId", event.eventId)
            // The request code comes from the event id, so each event gets its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes its extra when the same event is notified again.
            val pending = PendingIntent.getActivity(context, event.eventId.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (action == WarningDeliveryPolicy.Action.CLEAR) "Entwarnung: ${event.title}" else event.title)
                .setContentText(event.body)
                .setStyle(Notification.BigTextStyle().bigText(event.body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOnlyAlertOnce(action == WarningDeliveryPolicy.Action.UPDATE)
            // Clears and updates go through a quiet channel so they do not sound again
            if (action == WarningDeliveryPolicy.Action.CLEAR || action == WarningDeliveryPolicy.Action.UPDATE) {
                // Re-creating this channel on every pass leaves the user's settings in place, as
                // with ensureChannels.
                NotificationChannel("twwr_v302_silent", "Stille Aktualisierungen", NotificationManager.IMPORTANCE_LOW).also {
                    it.setSound(null, null); it.enableVibration(false); manager.createNotificationChannel(it)
                }
                notification.setChannelId("twwr_v302_silent")
            }
            // Checks the channel the notification will actually use, which is the quiet one for
            // CLEAR and UPDATE.
            val deliveryChannel = manager.getNotificationChannel(if (action in setOf(WarningDeliveryPolicy.Action.CLEAR, WarningDeliveryPolicy.Action.UPDATE)) "twwr_v302_silent" else channel)
            if (deliveryChannel != null && deliveryChannel.importance == NotificationManager.IMPORTANCE_NONE) { audit(context, event, "DELIVERY_CHANNEL_DISABLED"); continue }
            // The tag is the event id and the id is fixed at 302, so a new revision of the same
            // event replaces its earlier notification instead of stacking a second one.
            try { manager.notify(event.eventId, 302, notification.build()) } catch (_: SecurityException) { audit(context, event, "ANDROID_NOTIFICATION_REJECTED"); continue }
            audit(context, event, "HANDED_TO_ANDROID_${action.name}")
            OutboundOperations.recordAck(context, event, "NOTIFIED")
            // The flag is true for every delivered action except CLEAR.
            WarningDeliveryLedger.record(ledger, event, action != WarningDeliveryPolicy.Action.CLEAR, action)
            legacy.saveEventLedger(ledger)
            if (action == WarningDeliveryPolicy.Action.ALERT) {
                // When the severity channel still has no sound, as ensureChannels leaves it, the
                // app plays the tone itself; if the user set a channel sound, the extra sequence
                // is skipped and a status string is stored.
                if (manager.getNotificationChannel(channel)?.sound == null) AlertAudioController.enqueue(context, event, channel, tone) else legacy.setString("v302AudioStatus", "Android-Kanalton aktiv; zusätzliche App-Audiosequenz ausgelassen")
                // runCatching keeps an export failure from aborting the remaining events.
                runCatching { DiagnosticExporter.recordAlarm(context, event) }
            }
            // Unparseable history is replaced by an empty array. Each delivered notification
            // appends one entry, and this code never trims the array.
            val array = runCatching { JSONArray(legacy.string("warningHistory", "[]")) }.getOrElse { JSONArray() }
            array.put(JSONObject().put("eventId", event.eventId).put("revision", event.revision).put("title", event.title).put("body", event.body).put("level", event.severity).put("timestamp", System.currentTimeMillis()).put("delivery", action.name))
            legacy.setString("warningHistory", array.toString())
        }
        // Saves the ledger once more after the loop, even when events is empty.
        legacy.saveEventLedger(ledger)
    }

    /**
     * Writes a WARNING_DELIVERY diagnostic holding the event id, revision, status, severity and
     * skip or delivery reason.
     */
    private fun audit(context: Context, event: WarningSummary, reason: String) = RuntimeDiagnostics.record(context, "WARNING_DELIVERY", JSONObject().put("eventId", event.eventId).put("revision", event.revision).put("reason", reason).put("status", event.status).put("severity", event.severity))

    private fun enabled(store: LegacyStores, event: WarningSummary): Boolean {
        val setting = store.string("minSeverity", "light")
        // extreme and severe both require rank 4, strong and heavy 3, and moderate 2. Any other
        // value, including the default light, requires 1.
        val required = when (setting) { "extreme" -> 4; "severe" -> 4; "strong" -> 3; "moderate" -> 2; "heavy" -> 3; else -> 1 }
        if (WarningDeliveryPolicy.rank(event.severity) < required) return false
        // With no hazards listed, only the level check applies.
        if (event.hazards.isEmpty()) return true
        // The event passes if any one of its hazards is enabled. Every toggle defaults to on, and
        // unlisted hazards always count as enabled.
        return event.hazards.any {
            when(it){ "STORM","WIND"->store.bool("storm",true); "THUNDERSTORM"->store.bool("thunderstorm",true); "RAIN","HEAVY_RAIN"->store.bool("rain",true); "HAIL"->store.bool("hail",true); "TORNADO"->store.bool("tornado",true); "HEAT"->store.bool("heat",true); "SNOW","SLEET"->store.bool("snow",true); "ICE","FROST","COLD","FREEZING_RAIN"->store.bool("cold",true); "STRONG_GUSTS","WIND_GUST"->store.bool("strongGusts",true); else -> true }
        }
    }

    /**
     * Order matters: PURPLE and BLUE win over hazards. A RED event with TORNADO and HAIL gets
     * toneTornado, and one with only RAIN falls through to tonePrecipitation.
     */
    fun toneKey(event: WarningSummary): String = when {
        event.severity == "PURPLE" -> "toneViolet"
        event.severity == "BLUE" -> "tonePrewarning"
        event.hazards.any { it == "TORNADO" } -> "toneTornado"
        event.hazards.any { it in setOf("THUNDERSTORM", "HAIL") } -> "toneThunderHail"
        event.hazards.any { it in setOf("WIND", "STORM", "WIND_GUST", "STRONG_GUSTS") } -> "toneWindStorm"
        else -> "tonePrecipitation"
    }

    /**
     * tonePrewarning has no entry here, so it maps to "default", which toneUri resolves to the
     * system notification sound.
     */
    fun defaultTone(key: String): String = when (key) { "toneViolet" -> "violet_extreme"; "toneTornado" -> "tornado_siren"; "toneThunderHail" -> "evac_buzzer"; "toneWindStorm" -> "storm_gust"; "tonePrecipitation" -> "cell_hit"; else -> "default" }

    fun toneUri(context: Context, tone: String): Uri? = when (tone) {
        "violet_extreme" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_violet_extreme}")
        "tornado_siren" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_tornado_siren}")
        "evac_buzzer" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_evac_buzzer}")
        "storm_gust" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_storm_gust}")
        "cell_hit" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_cell_hit}")
        "weather_prewarning" -> Uri.parse("android.resource://${context.packageName}/${R.raw.tone_weather_prewarning}")
        "silent", "none" -> null
        else -> {
            // A "system|" or "system:" prefix is stripped. Content and resource URIs are parsed as
            // given, and anything else falls back to the default notification ringtone.
            val raw = tone.removePrefix("system|").removePrefix("system:")
            if (raw.startsWith("content://") || raw.startsWith("android.resource://")) Uri.parse(raw)
            else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }
}
