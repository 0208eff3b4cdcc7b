/*
 * Plays a preview of a notification tone, keeping at most one MediaPlayer in the shared player
 * field. play releases any earlier player before it creates a new one. On completion, the player
 * is released, and the field is cleared only if it still holds that same player.
 */
package de.jalterix.nowcast

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

object TonePreview {
    private var player: MediaPlayer? = null

    fun stop() {
        player?.let { current ->
            try { current.stop() } catch (_: Throwable) {}
            current.release()
        }
        player = null
    }

    fun play(context: Context, tone: String, volume: Int) {
        stop()
        val uri = WarningNotifications.toneUri(context, tone) ?: return
        val current = MediaPlayer.create(
            context,
            uri,
            null,
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build(),
            AudioManager.AUDIO_SESSION_ID_GENERATE
        ) ?: return
        // Maps 0–100 to 0f–1f, so 40 gives 0.4f and 150 is clamped to 1.0f.
        val value = volume.coerceIn(0, 100) / 100f
        current.setVolume(value, value)
        current.setOnCompletionListener { completed ->
            if (player === completed) player = null
            completed.release()
        }
        player = current
        current.start()
    }
}
