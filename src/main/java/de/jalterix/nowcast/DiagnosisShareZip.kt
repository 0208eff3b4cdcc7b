/*
 * Prepares a support ZIP through the view model and hands it to the sharing helper, keeping the
 * sharing flag set for the whole attempt.
 */
package de.jalterix.nowcast

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun diagnosisShareZip(
    vm: MainViewModel,
    context: Context,
    sharing: MutableState<Boolean>,
    result: MutableState<String>,
    precise: MutableState<Boolean>,
    includeImages: MutableState<Boolean>,
) {
    sharing.value = true
    result.value = "Diagnose-ZIP wird vorbereitet …"
    try {
        val zip = vm.prepareSupportZip(precise.value, includeImages.value)
        SupportSharing.shareZip(context, zip, true)
        result.value =
            "Übergabe geöffnet. Bitte den ausgewählten Empfänger und den ZIP-Anhang prüfen; erst danach in WhatsApp senden."
    } catch (_: Exception) {
        result.value = "Übergabe nicht möglich. ZIP lokal exportieren und manuell teilen."
    } finally {
        // This runs in finally, so the flag clears after success, failure or cancellation alike.
        sharing.value = false
    }
}
