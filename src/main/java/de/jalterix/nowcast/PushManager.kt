/*
 * Keeps push consent in LegacyStores, keeps the Firebase Messaging token in step with it, and
 * registers that token with the server through TwwrApi to obtain a signing secret. Enabling
 * consent, restoreConsent and new-token callbacks all lead into storeAndRegisterToken, while
 * withdrawal unregisters and deletes the token; both paths make their server calls in order on one
 * background thread. recordReceipt checks incoming messages against the stored secret and hands
 * valid event ids to PushWakeWorker, and summary reports the stored keys as JSON.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Push consent, FCM token lifecycle and receipt handling. */
object PushManager {
    /**
     * Keys in LegacyStores shared by every method here; STATUS falls back to NICHT_AKTIVIERT when
     * unset.
     */
    private const val CONSENT = "v317PushConsent"
    private const val CONSENT_DECISION = "v3163PushConsentDecision"
    private const val TOKEN = "v317FcmRegistrationToken"
    private const val TOKEN_UPDATED_AT = "v317PushTokenUpdatedAt"
    private const val STATUS = "v317PushStatus"
    private const val LAST_RECEIVED_AT = "v317PushLastReceivedAt"
    private const val LAST_MESSAGE_ID = "v317PushLastMessageId"
    private const val SERVER_REGISTRATION = "v317PushServerRegistration"
    /**
     * A single thread runs tasks one at a time in submission order, so a withdrawal queued after a
     * registration starts only after that registration's server call has ended.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun hasConsent(context: Context): Boolean = LegacyStores(context).bool(CONSENT, false)
    /**
     * True only while consent is off and no decision is recorded; once setConsent stores ENABLED
     * or DECLINED the prompt is not offered again.
     */
    fun shouldAskForConsent(context: Context): Boolean = LegacyStores(context).let {
        !it.bool(CONSENT, false) && it.string(CONSENT_DECISION, "").isBlank()
    }
    fun status(context: Context): String = LegacyStores(context).string(STATUS, "NICHT_AKTIVIERT")

    /**
     * Aligns Firebase auto-init with the stored flag and, with consent on, fetches the token
     * again, which repeats server registration.
     */
    fun restoreConsent(context: Context) {
        val enabled = hasConsent(context)
        FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
        if (enabled) requestCurrentToken(context.applicationContext)
    }

    /**
     * The flag is written first so callbacks that check hasConsent see the new value. Withdrawal
     * clears the local token at once, then on the executor unregisters with a null token only if
     * one was stored, drops the signing secret and deletes the Firebase token; runCatching
     * swallows a failed unregister so the rest still runs.
     */
    fun setConsent(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        val stores = LegacyStores(app)
        stores.setBool(CONSENT, enabled)
        stores.setString(CONSENT_DECISION, if (enabled) "ENABLED" else "DECLINED")
        FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
        if (enabled) {
            stores.setString(STATUS, "REGISTRIERUNG_LAEUFT")
            requestCurrentToken(app)
        } else {
            val hadToken = stores.string(TOKEN, "").isNotBlank()
            stores.setString(TOKEN, "")
            stores.setLong(TOKEN_UPDATED_AT, 0L)
            stores.setString(STATUS, "DEAKTIVIERUNG_LAEUFT")
            executor.execute {
                if (hadToken) {
                    runCatching { TwwrApi(app, stores).registerPushToken(null) }
                }
                stores.clearPushSigningSecret()
                stores.setString(SERVER_REGISTRATION, "REMOVED")
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { deleted ->
                    LegacyStores(app).setString(
                        STATUS, if (deleted.isSuccessful) "DEAKTIVIERT" else "DEAKTIVIERT_LOESCHUNG_OFFEN"
                    )
                }
            }
        }
    }

    /**
     * A token delivered while consent is off is deleted rather than stored or sent to the server.
     */
    fun onNewToken(context: Context, token: String) {
        if (!hasConsent(context)) {
            FirebaseMessaging.getInstance().deleteToken()
            return
        }
        storeAndRegisterToken(context.applicationContext, token)
    }

    private fun requestCurrentToken(context: Context) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!hasConsent(context)) return@addOnCompleteListener
            if (!task.isSuccessful || task.result.isNullOrBlank()) {
                LegacyStores(context).setString(STATUS, "FCM_TOKEN_FEHLER")
                return@addOnCompleteListener
            }
            storeAndRegisterToken(context, task.result)
        }
    }

    private fun storeAndRegisterToken(context: Context, token: String) {
        // Rejects blank tokens, tokens over 4096 characters or any containing whitespace before
        // anything is stored; a token ending in a newline sets TOKEN_UNGUELTIG and keeps the
        // previous token.
        if (token.isBlank() || token.length > 4096 || token.any(Char::isWhitespace)) {
            LegacyStores(context).setString(STATUS, "TOKEN_UNGUELTIG")
            return
        }
        val stores = LegacyStores(context)
        // Token and timestamp are saved before the server answers, so they remain stored even if
        // registration fails.
        stores.setString(TOKEN, token)
        stores.setLong(TOKEN_UPDATED_AT, System.currentTimeMillis())
        stores.setString(STATUS, "SERVER_REGISTRIERUNG_LAEUFT")
        executor.execute {
            try {
                val response = TwwrApi(context, stores).registerPushToken(token)
                val secret = response.optString("signingSecret")
                // registered must be the Boolean true, not a string, and signingSecret non-blank;
                // otherwise check throws into the catch below.
                check(response.opt("registered") == true && secret.isNotBlank()) {
                    "Serverantwort ohne Signaturschlüssel"
                }
                stores.savePushSigningSecret(secret)
                stores.setString(SERVER_REGISTRATION, "REGISTERED")
                stores.setString(STATUS, "BEREIT_SIGNIERT")
                RuntimeDiagnostics.record(
                    context, "PUSH_TOKEN_STATE", JSONObject()
                        .put("tokenPresent", true)
                        .put("serverRegistration", "REGISTERED")
                        .put("signingAlgorithm", response.optString("signingAlgorithm"))
                )
            } catch (error: Exception) {
                // Failures from the call or the check keep the stored token and log only the
                // exception class name.
                stores.setString(SERVER_REGISTRATION, "FAILED")
                stores.setString(STATUS, "SERVER_REGISTRIERUNG_FEHLGESCHLAGEN")
                RuntimeDiagnostics.record(
                    context, "PUSH_TOKEN_STATE", JSONObject()
                        .put("tokenPresent", true)
                        .put("serverRegistration", "FAILED")
                        .put("errorClass", error.javaClass.simpleName)
                )
            }
        }
    }

    fun recordReceipt(
        context: Context,
        messageId: String?,
        data: Map<String, String>,
        sentTime: Long,
        ttl: Int
    ) {
        val app = context.applicationContext
        val stores = LegacyStores(app)
        // Without consent the message is only logged as rejected; status and receipt fields stay
        // unchanged.
        if (!hasConsent(app)) {
            RuntimeDiagnostics.record(
                app, "PUSH_RECEIPT_REJECTED", JSONObject().put("reason", "NO_CONSENT")
            )
            return
        }
        val decision = PushWakePolicy.inspect(
            data, sentTime, ttl, System.currentTimeMillis(), stores.pushSigningSecret()
        )
        // Receipt time, a message id cut to 160 characters and the status are stored for accepted
        // and rejected messages alike.
        stores.setLong(LAST_RECEIVED_AT, System.currentTimeMillis())
        stores.setString(LAST_MESSAGE_ID, messageId.orEmpty().take(160))
        stores.setString(STATUS, if (decision.accepted) "EMPFANG_SIGNATUR_GUELTIG" else "EMPFANG_ABGELEHNT")
        RuntimeDiagnostics.record(
            app, "PUSH_RECEIPT", JSONObject()
                .put("messageIdPresent", !messageId.isNullOrBlank())
                .put("accepted", decision.accepted)
                .put("reason", decision.reason)
                .put("ttlSeconds", ttl)
                .put("mode", "SIGNED_WAKE_PRODUCTION")
        )
        val eventId = data["eventId"].orEmpty()
        val idempotencyKey = data["idempotencyKey"].orEmpty()
        // Schedules work only when eventId is 1 to 160 letters, digits, underscores, dots, colons
        // or hyphens and the key is a UUID; rejected messages are still scheduled, with outcome
        // RECEIVED_REJECTED and no snapshot refresh.
        if (eventId.matches(Regex("[A-Za-z0-9_.:-]{1,160}")) &&
            WriteContractPolicy.isUuid(idempotencyKey)
        ) {
            val input = Data.Builder()
                .putString("eventId", eventId)
                .putString("idempotencyKey", idempotencyKey)
                .putString("messageId", messageId.orEmpty().take(200))
                .putString("outcome", if (decision.accepted) "RECEIVED_VERIFIED" else "RECEIVED_REJECTED")
                .putBoolean("refreshSnapshot", decision.accepted)
                .build()
            val request = OneTimeWorkRequest.Builder(PushWakeWorker::class.java)
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build()
            // The key-based unique name with KEEP drops a second push with the same key while the
            // first worker is pending or running; retries back off exponentially from 30 seconds
            // and wait for a network.
            WorkManager.getInstance(app).enqueueUniqueWork(
                "twwr-push-$idempotencyKey", ExistingWorkPolicy.KEEP, request
            )
        }
    }

    fun summary(context: Context): JSONObject {
        val stores = LegacyStores(context)
        return JSONObject()
            .put("mode", "SIGNED_WAKE_PRODUCTION")
            .put("environment", "PRODUCTION")
            .put("packageName", "de.jalterix.nowcast")
            .put("consent", stores.bool(CONSENT, false))
            .put("status", stores.string(STATUS, "NICHT_AKTIVIERT"))
            .put("tokenPresent", stores.string(TOKEN, "").isNotBlank())
            .put("tokenUpdatedAt", epoch(stores.long(TOKEN_UPDATED_AT, 0L)))
            .put("lastReceivedAt", epoch(stores.long(LAST_RECEIVED_AT, 0L)))
            .put("lastMessageIdPresent", stores.string(LAST_MESSAGE_ID, "").isNotBlank())
            .put(
                "serverRegistration",
                stores.string(SERVER_REGISTRATION, "NOT_REGISTERED")
            )
            .put("signingSecretPresent", stores.pushSigningSecret().isNotBlank())
            .put("snapshotAuthority", true)
            .put("pollingFallback", true)
    }

    /**
     * Turns stored milliseconds into an ISO-8601 string, e.g. 1000 gives 1970-01-01T00:00:01Z; 0,
     * as set on withdrawal or when unset, becomes JSON null.
     */
    private fun epoch(value: Long): Any =
        if (value > 0L) Instant.ofEpochMilli(value).toString() else JSONObject.NULL
}
