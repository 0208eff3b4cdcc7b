package de.jalterix.nowcast

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import de.jalterix.nowcast.stub.StubServer
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushWakeFlowTest {
    private lateinit var app: Application
    private lateinit var stores: LegacyStores
    private val event = "evt-siebengebirge-gewitter"
    private val token = "fcm-token-${UUID.randomUUID()}"

    @get:Rule val compose = emptyComposeRule()

    @Before fun start() { app = flowHost(); stores = LegacyStores(app) }
    @After fun quiet() = quiesce()

    /** Consent given in the prompt, then FCM hands the service a token: it is registered and the signing secret kept. */
    private fun registered(): TwwrFirebaseMessagingService {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Ja, aktivieren") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(PushManager.hasConsent(app))
        val fcm = Robolectric.buildService(TwwrFirebaseMessagingService::class.java).create().get()
        fcm.onNewToken(token)
        until { PushManager.summary(app).getString("serverRegistration") == "REGISTERED" }
        assertTrue(stores.pushSigningSecret().isNotBlank())
        return fcm
    }

    /** The wake [data] as FCM delivers it; returns its idempotency key once its work has finished. */
    private fun deliver(fcm: TwwrFirebaseMessagingService, data: Map<String, String>): String {
        val key = data.getValue("idempotencyKey")
        fcm.onMessageReceived(
            RemoteMessage.Builder("twwr@fcm.googleapis.com").setMessageId("msg-$key").setTtl(600).setData(data)
                .addData("google.sent_time", System.currentTimeMillis().toString()).build(),
        )
        val work = WorkManager.getInstance(app)
        until { work.getWorkInfosForUniqueWork("twwr-push-$key").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        return key
    }

    /** The server answers a repeated receipt key with the receipt it stored first. */
    private fun storedOutcome(key: String) =
        TwwrApi(app, stores).postPushReceipt(key, event, null, "RECEIVED_VERIFIED").getString("outcome")

    private fun diagnostics(topic: String): List<JSONObject> = RuntimeDiagnostics.read(app)
        .let { a -> (0 until a.length()).map(a::getJSONObject) }.filter { it.getString("topic") == topic }.map { it.getJSONObject("detail") }

    /** Job 12: a wake signed with the registered secret is accepted, receipted and refreshes the warnings. */
    @Test fun signedWakeIsReceiptedAndRefreshes() {
        val key = deliver(registered(), StubServer.pushWake(token, event))
        assertEquals("VERIFIED", diagnostics("PUSH_RECEIPT").single().getString("reason"))
        assertEquals("RECEIVED_VERIFIED", storedOutcome(key))
        assertTrue(diagnostics("PUSH_SNAPSHOT_REFRESH").single().getBoolean("success"))
        val trace = SyncTrace.read(app).let { rows -> (0 until rows.length()).map(rows::getJSONObject) }
        assertEquals("OPERATIONAL", trace.single { it.getString("origin") == "SIGNED_PUSH_WAKE" }.getString("state"))
    }

    /** A wake signed with another secret is rejected: its receipt says so and nothing is refreshed. */
    @Test fun wrongSignatureIsRejected() {
        val fcm = registered()
        val wake = StubServer.pushWake(token, event)
        val key = deliver(fcm, wake + ("signature" to PushWakePolicy.sign(wake, "x".repeat(48))))
        assertEquals("SIGNATURE_INVALID", diagnostics("PUSH_RECEIPT").single().getString("reason"))
        assertEquals("RECEIVED_REJECTED", storedOutcome(key))
        assertTrue(diagnostics("PUSH_SNAPSHOT_REFRESH").isEmpty())
    }

    /** Declining afterwards unregisters the token at the server and drops the secret. */
    @Test fun decliningUnregisters() {
        registered()
        PushManager.setConsent(app, false)
        until { PushManager.summary(app).getString("serverRegistration") == "REMOVED" }
        assertEquals("", stores.pushSigningSecret())
        assertEquals(0, TwwrApi(app, stores).diagnostics().getJSONObject("data").getInt("registeredPushTokens"))
    }
}
