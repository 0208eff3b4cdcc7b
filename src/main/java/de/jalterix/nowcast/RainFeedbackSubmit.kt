/*
 * Sends a rain feedback answer through the view model and writes a success or failure text into
 * message.
 */
package de.jalterix.nowcast

import androidx.compose.runtime.MutableState

suspend fun rainFeedbackSubmit(
    vm: MainViewModel,
    eventId: String,
    answer: String,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The finally block clears busy after success and after failure alike.
    try {
        try {
            vm.rainFeedback(eventId, answer)
            message.value = "Rückmeldung vorgemerkt. Den bestätigten Versandstatus findest du unter Diagnose."
        } catch (exception: Exception) {
            message.value = "Rückmeldung konnte nicht vorgemerkt werden. Bitte Diagnose prüfen."
        }
    } finally {
        busy.value = false
    }
}
