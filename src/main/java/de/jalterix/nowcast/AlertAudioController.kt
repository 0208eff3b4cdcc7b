/*
 * Plays alert audio one request at a time, with every state change made through posts to the
 * main-thread handler. enqueue, cancel and stop change the queue and the active run; next() starts
 * the first request that still qualifies. A run takes transient audio focus, plays an optional
 * tone with MediaPlayer, then speaks the event text with TextToSpeech. Each run holds a ticket
 * taken from generation, and release() bumps that counter, so callbacks left over from an earlier
 * run see a mismatch and do nothing.
 */
package de.jalterix.nowcast

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONObject

/**
 * Plays the warning tone and spoken announcement for one event at a time under
 * transient audio focus, and stops as soon as the event no longer qualifies.
 */
object AlertAudioController {
    private val main = Handler(Looper.getMainLooper())
    private val queue: ArrayDeque<Request> = ArrayDeque()
    private var active: Request? = null
    private var player: MediaPlayer? = null
    private var speech: TextToSpeech? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Incremented when a run starts and again in release(), so a ticket matches generation only
     * while its own run is live.
     */
    private var generation = 0L

    /**
     * enqueuedAt is stamped with elapsedRealtime at construction and is used for the queue-expiry
     * check in suppressionReason.
     */
    private data class Request(
        val context: Context,
        val event: WarningSummary,
        val channel: String,
        val tone: String?,
        val enqueuedAt: Long = SystemClock.elapsedRealtime()
    )

    fun enqueue(context: Context, event: WarningSummary, channel: String, tone: String?) {
        main.post {
            // A re-sent event replaces its queued copy. An active request with the same id is left
            // playing.
            queue.removeAll { it.event.eventId == event.eventId }
            val incoming = Request(context.applicationContext, event, channel, tone)
            val current = active
            // Only a strictly higher rank preempts, and the preempted run is dropped, not
            // requeued. The preempting request goes to the front even when eight requests are
            // queued; otherwise a ninth request is refused and only the status string is written.
            if (current != null &&
                WarningDeliveryPolicy.rank(event.severity) >
                WarningDeliveryPolicy.rank(current.event.severity)
            ) {
                release()
                queue.addFirst(incoming)
            } else if (queue.size < 8) queue.addLast(incoming)
            else LegacyStores(context).setString(
                "v302AudioStatus",
                "Audio-Warteschlange voll; sichtbare Benachrichtigung wurde ausgeliefert"
            )
            // Returns at once if a run is still active, so a queued request waits for the current
            // run to end.
            next()
        }
    }

    fun stop() {
        // Does not call next(), so nothing plays again until the next enqueue.
        main.post { queue.clear(); release() }
    }

    fun cancel(eventId: String) {
        main.post {
            queue.removeAll { it.event.eventId == eventId }
            // The queue only advances here when the cancelled event was the one playing.
            if (active?.event?.eventId == eventId) { release(); next() }
        }
    }

    /**
     * Returns null when audio may play, otherwise a reason code. Any exception thrown by a check
     * becomes AUDIO_POLICY_CHECK_FAILED_ followed by the exception's simple class name.
     */
    private fun suppressionReason(request: Request, queued: Boolean = false): String? = runCatching {
        val store = LegacyStores(request.context)
        val now = SystemClock.elapsedRealtime()
        // A request that waited more than 120000 ms (two minutes) in the queue is discarded rather
        // than played late; once started, the run's own 120000 ms cap applies instead.
        if (queued && now - request.enqueuedAt > 120000L) return "AUDIO_REQUEST_EXPIRED"
        // A validity rejection is reported with an EVENT_ prefix before any device setting is
        // read.
        WarningValidityPolicy.rejection(
            request.event.status, request.event.validUntil, request.event.validUntilPolicy,
            store.connection().state == "OPERATIONAL",
            request.event.confirmed, System.currentTimeMillis()
        )?.let { return "EVENT_$it" }
        val nm = request.context.getSystemService(NotificationManager::class.java)
        val am = request.context.getSystemService(AudioManager::class.java)
        val channel = nm.getNotificationChannel(request.channel)
        val monitoring = store.settings().monitoring
        val notificationsEnabled = nm.areNotificationsEnabled()
        // A missing channel is passed to AudioDeliveryPolicy as IMPORTANCE_NONE.
        val importance = channel?.importance ?: NotificationManager.IMPORTANCE_NONE
        val interruptionFilter = nm.currentInterruptionFilter
        val ringerMode = am.ringerMode
        val volume = store.integer("alarmVolume", 80)
        // Order decides which reason is reported. For example, with monitoring off and Do Not
        // Disturb on, the result is MONITORING_DISABLED. Even after every named check passes,
        // AudioDeliveryPolicy.allowed can still reject.
        when {
            !monitoring -> "MONITORING_DISABLED"
            !notificationsEnabled -> "NOTIFICATION_PERMISSION_DISABLED"
            channel == null -> "WARNING_CHANNEL_MISSING"
            channel.importance < NotificationManager.IMPORTANCE_DEFAULT -> "WARNING_CHANNEL_IMPORTANCE_LOW"
            interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL -> "DND_FILTER_ACTIVE"
            ringerMode != AudioManager.RINGER_MODE_NORMAL -> "RINGER_MODE_NOT_NORMAL"
            volume <= 0 -> "ALARM_VOLUME_ZERO"
            AudioDeliveryPolicy.allowed(
                notificationsEnabled,
                importance,
                interruptionFilter,
                ringerMode,
                volume,
                monitoring
            ) -> null
            else -> "AUDIO_POLICY_REJECTED"
        }
    }.getOrElse {
        "AUDIO_POLICY_CHECK_FAILED_${it.javaClass.simpleName}"
    }

    /**
     * Calls without queued, so the two-minute queue expiry is not applied to checks during
     * playback.
     */
    private fun permitted(request: Request): Boolean = suppressionReason(request) == null

    private fun next() {
        if (active != null) return
        val request = queue.pollFirst() ?: return
        // A suppressed request is logged and skipped. The recursive next() keeps draining the
        // queue until one request passes or the queue is empty.
        suppressionReason(request, queued = true)?.let {
            RuntimeDiagnostics.record(
                request.context,
                "AUDIO_SUPPRESSED",
                JSONObject()
                    .put("eventId", request.event.eventId)
                    .put("revision", request.event.revision)
                    .put("reason", it)
            )
            return next()
        }
        active = request
        val ticket = ++generation
        val am = request.context.getSystemService(AudioManager::class.java)
        // Rank 3 and above plays as an alarm; lower ranks play as notification events. The usage
        // also sets the speech rate later.
        val usage = if (WarningDeliveryPolicy.rank(request.event.severity) >= 3)
            AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT
        val attrs = AudioAttributes.Builder().setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener({ change ->
                if (change <= AudioManager.AUDIOFOCUS_LOSS) main.post {
                    if (generation == ticket) { release(); next() }
                }
            }, main)
            .build()
        // Stored before the grant check, so release() abandons the request even when focus was
        // refused.
        focus = focusRequest
        // If requestAudioFocus throws, the result becomes 0 and counts as not granted.
        val granted = runCatching { am.requestAudioFocus(focusRequest) }.getOrDefault(0) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!granted) {
            LegacyStores(request.context).setString(
                "v302AudioStatus",
                "Audiofokus nicht gewährt; Benachrichtigung bleibt sichtbar"
            )
            release(); return next()
        }
        // A hard cap of 120 s counted from the focus grant, covering tone and speech together.
        main.postDelayed({
            if (generation == ticket) {
                LegacyStores(request.context).setString("v302AudioStatus", "Audiolauf zeitlich beendet")
                release(); next()
            }
        }, 120000L)
        // Re-checks every 500 ms and stops playback once the event is no longer eligible.
        main.postDelayed(object : Runnable {
            // A stale ticket ends this polling loop without reposting it.
            override fun run() {
                if (generation != ticket) return
                val reason = suppressionReason(request)
                if (reason != null) {
                    RuntimeDiagnostics.record(
                        request.context,
                        "AUDIO_STOPPED",
                        JSONObject()
                            .put("eventId", request.event.eventId)
                            .put("revision", request.event.revision)
                            .put("reason", reason)
                    )
                    release(); next()
                    return
                }
                main.postDelayed(this, 500L)
            }
        }, 500L)
        // setupFailed is true when there is no tone, toneUri yields null, or player setup throws.
        // In each of those cases the run goes straight to speech.
        val setupFailed = request.tone?.let { WarningNotifications.toneUri(request.context, it) }?.let { uri ->
            try {
                MediaPlayer().also { player = it }.apply {
                    setAudioAttributes(attrs)
                    setDataSource(request.context, uri)
                    // A stored value of 80 gives 0.8f. Values are clamped first, so 150 becomes
                    // 1.0f.
                    val volume = LegacyStores(request.context).integer("alarmVolume", 80)
                        .coerceIn(0, 100) / 100f
                    setVolume(volume, volume)
                    // Eligibility is checked again because preparing runs asynchronously and
                    // conditions may have changed meanwhile.
                    setOnPreparedListener {
                        if (generation != ticket) return@setOnPreparedListener
                        if (!permitted(request)) {
                            this@AlertAudioController.release(); next(); return@setOnPreparedListener
                        }
                        // A start failure ends the run without speaking.
                        if (runCatching { start() }.isFailure) { this@AlertAudioController.release(); next() }
                    }
                    // Completion and playback error both continue to speech for the same ticket.
                    setOnCompletionListener {
                        if (generation == ticket) {
                            player?.release(); player = null
                            speak(request, ticket, usage)
                        }
                    }
                    setOnErrorListener { _, _, _ ->
                        if (generation == ticket) { player?.release(); player = null; speak(request, ticket, usage) }
                        // Returning true marks the error as handled, so no completion callback
                        // follows and speech is not started twice.
                        true
                    }
                    prepareAsync()
                }
                false
            } catch (e: Exception) {
                player?.release(); player = null
                true
            }
        } ?: true
        if (setupFailed) speak(request, ticket, usage)
    }

    private fun speak(request: Request, ticket: Long, usage: Int) {
        if (generation != ticket) return
        val store = LegacyStores(request.context)
        // Any suppression ends the run here. No acknowledgement is recorded on this path.
        if (!permitted(request)) { release(); return next() }
        // If voice alerts are off or the text is blank, the run ends after the tone without an
        // acknowledgement.
        if (!store.bool("voiceAlerts", true) || request.event.speech.isBlank())
        { release(); return next() }
        try {
            // The init callback is posted to main, so speech is already assigned by the time the
            // posted block reads it.
            speech = TextToSpeech(request.context) { status ->
                main.post {
                    if (generation != ticket) return@post
                    val engine = speech
                    if (status != TextToSpeech.SUCCESS || engine == null || !permitted(request)) {
                        store.setString("v302AudioStatus", "Deutsche Sprachausgabe nicht verfügbar")
                        release(); return@post next()
                    }
                    // A throwing setLanguage counts as not supported. Any result below
                    // LANG_AVAILABLE, such as missing voice data, ends the run.
                    val language = runCatching { engine.setLanguage(Locale.GERMANY) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
                    if (language < TextToSpeech.LANG_AVAILABLE) {
                        store.setString("v302AudioStatus", "Deutsche Sprachausgabe nicht verfügbar")
                        release(); return@post next()
                    }
                    engine.setAudioAttributes(AudioAttributes.Builder().setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    // Alarm-level events are spoken at normal rate; lower ranks are spoken at
                    // 0.94.
                    engine.setSpeechRate(if (usage == AudioAttributes.USAGE_ALARM) 1f else 0.94f)
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit
                        override fun onDone(utteranceId: String?) {
                            main.post {
                                if (generation == ticket) {
                                    // SPOKEN is recorded only when the utterance finishes within
                                    // its own ticket.
                                    OutboundOperations.recordAck(request.context, request.event, "SPOKEN")
                                    release(); next()
                                }
                            }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            main.post {
                                if (generation == ticket) {
                                    OutboundOperations.recordAck(request.context, request.event, "FAILED")
                                    release(); next()
                                }
                            }
                        }
                    })
                    val params = Bundle().apply {
                        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                            store.integer("alarmVolume", 80).coerceIn(0, 100) / 100f)
                    }
                    // The ticket is part of the utterance id, so each run's utterance gets a
                    // distinct id.
                    val utteranceId = "twwr-$ticket"
                    val result = runCatching {
                        // The text is cut to 3500 characters. QUEUE_FLUSH drops anything else the
                        // engine had queued.
                        engine.speak(request.event.speech.take(3500), TextToSpeech.QUEUE_FLUSH, params, utteranceId)
                    }.getOrDefault(TextToSpeech.ERROR)
                    if (result == TextToSpeech.ERROR) { release(); next() }
                }
            }
        } catch (e: RuntimeException) {
            store.setString("v302AudioStatus", "Sprachausgabe konnte nicht gestartet werden")
            release(); next()
        }
    }

    private fun release() {
        // The counter is bumped first, so every callback from the ending run, and any later one,
        // sees a stale ticket.
        ++generation
        player?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        player = null
        speech?.let { engine ->
            runCatching { engine.stop() }
            runCatching { engine.shutdown() }
        }
        speech = null
        // Focus is abandoned through the active request's context, so this step is skipped when
        // nothing is active.
        active?.let { request ->
            focus?.let { runCatching {
                request.context.getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it)
            } }
        }
        focus = null
        // Clearing active lets the following next() proceed. release() never advances the queue
        // itself; callers pair it with next() when the queue should move on.
        active = null
    }
}
