package de.jalterix.nowcast

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect so leaving composition silences previews.
 */
class NotificationSettingsDispose : DisposableEffectResult {
    // Stops any tone preview still playing when the settings leave composition.
    override fun dispose() = TonePreview.stop()
}
