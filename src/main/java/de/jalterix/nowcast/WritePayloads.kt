/*
 * Builds the JSON bodies for acknowledgement and feedback writes and checks the receipts the
 * server returns. Values are passed through WriteContractPolicy before they are stored. The
 * validate methods throw IllegalArgumentException when a receipt does not echo the expected id or
 * breaks the required flags.
 */
package de.jalterix.nowcast

import org.json.JSONObject

/** Small JSON constructors and receipt checks for the write APIs. */
object WritePayloads {
    /**
     * The ackId is derived from owner, event, revision and phase, so the same inputs yield the
     * same id.
     */
    fun ack(owner: String, eventId: String, revision: Long, phase: String) =
        JSONObject()
            .put("ackId", WriteContractPolicy.ackId(owner, eventId, revision, phase))
            .put("eventId", eventId)
            .put("revision", revision)
            .put("phase", WriteContractPolicy.phase(phase))

    fun feedback(id: String, eventId: String?, answer: String): JSONObject {
        // A feedback id that is not a UUID throws IllegalArgumentException before any JSON is
        // built.
        require(WriteContractPolicy.isUuid(id))
        return JSONObject().put("feedbackId", id).put("answer", WriteContractPolicy.answer(answer)).apply {
            // A null or blank event id leaves eventId out of the payload entirely.
            eventId?.takeIf { it.isNotBlank() }?.let { put("eventId", it) }
        }
    }

    fun validateAckReceipt(data: JSONObject, id: String) {
        // opt returns the raw value, so only a Boolean true passes; the string "true" or a missing
        // field fails.
        require(data.optString("ackId") == id && data.opt("accepted") == true) {
            "ACK-Receipt stimmt nicht mit der Operation überein"
        }
    }

    fun validateFeedbackReceipt(data: JSONObject, id: String) {
        // Accepted feedback must also be UNVERIFIED and have usedAsLiveTruth exactly false; a
        // missing field yields null and fails.
        require(data.optString("feedbackId") == id &&
            data.opt("accepted") == true &&
            data.optString("qualityState") == "UNVERIFIED" &&
            data.opt("usedAsLiveTruth") == false
        ) { "Feedback-Receipt verletzt Identität oder Sicherheitsgrenze" }
    }
}
