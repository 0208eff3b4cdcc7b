/*
 * Runs the warning-server client against the stub server: each test saves a place, builds a new
 * TwwrRepository or MainViewModel, and checks both the result and what got persisted. Calls share
 * state only through what is stored for the application context (location, credentials, diagnostic
 * keys, the outbox file), so a later refresh or drain sees what an earlier one left. StubServer
 * hooks change the stub's answers between calls.
 */
package de.jalterix.nowcast

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import de.jalterix.nowcast.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The warning-server jobs through TwwrRepository and TwwrApi, the stub server behind. */
@RunWith(RobolectricTestRunner::class)
class TwwrApiTest {
    /**
     * The repository gets this same context, so what stores saves is what the code under test
     * reads, and what that code writes, stores reads back.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stores = LegacyStores(context)

    @Before
    fun host() = AppHost.start()

    /**
     * Waits for the app's background threads and shuts this test's WorkManager down, so nothing
     * runs into the next test.
     */
    @After fun quiet() = quiesce()

    /**
     * A new repository per call starts from initialState, so each refresh sees persisted state
     * only.
     */
    private fun refreshAt(lat: Double, lon: Double, label: String): AppUiState {
        stores.saveLocation(lat, lon, label)
        val repository = TwwrRepository(context)
        return repository.refreshAll(repository.initialState())
    }

    @Test
    fun refreshListsTheWarningOfTheAreaHoldingTheLocationAndNoneElsewhere() {
        // Königswinter lies in the stub's thunderstorm area; single() fails if there are no
        // warnings or several.
        val inside = refreshAt(50.6736, 7.1925, "Königswinter")
        assertEquals("FRESH", inside.snapshotFreshness)
        assertNull(inside.lastError)
        val warning = inside.warnings.single()
        assertEquals("evt-siebengebirge-gewitter", warning.eventId)
        assertTrue(warning.confirmed)
        assertEquals("RED", warning.severity)
        assertEquals("OPERATIONAL", inside.connection.state)
        assertEquals(emptyMap<String, String>(), inside.productErrors)

        // Same install, another place: the warning list must empty, while an observation still
        // arrives.
        val outside = refreshAt(53.5511, 9.9937, "Hamburg")
        assertEquals("FRESH", outside.snapshotFreshness)
        assertEquals(emptyList<WarningSummary>(), outside.warnings)
        assertEquals("Hamburg-Fuhlsbüttel", outside.observation?.stationName)
    }

    @Test
    fun searchFindsPlacesByNameAndPostcode() = runBlocking {
        val model = MainViewModel(context as Application)
        // A name may match several places, so one hit with that prefix and a latitude of 50.6 to
        // 50.7 is enough; the postcode must give exactly one.
        assertTrue(model.search("Königswinter").any { it.label.startsWith("Königswinter") && it.lat in 50.6..50.7 })
        assertEquals(listOf("53639 Königswinter"), model.search("53639").map { it.label })
    }

    @Test
    fun signedTileDecodesAndAWrongSignatureIsRefused() {
        val layer = refreshAt(50.7374, 7.0982, "Bonn").mapLayers.first { it.id == "PRECIPITATION" }
        val x = lonToTileX(7.0982, 7).toInt()
        val y = latToTileY(50.7374, 7).toInt()
        val bytes = TwwrRepository(context).mapTile(layer, 7, x, y) ?: throw AssertionError("Kachel fehlt")
        assertEquals(256, BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.width)
        // Outside the radar's coverage there is no tile.
        assertNull(TwwrRepository(context).mapTile(layer, 7, 0, 0))

        // Only the session token changes; the stub's 403 comes back as a TwwrApiException, not as
        // null.
        val forged = layer.copy(tileAuth = layer.tileAuth?.copy(sessionToken = "nicht-vom-server-ausgegeben"))
        val refused = assertThrows(TwwrApiException::class.java) { TwwrRepository(context).mapTile(forged, 7, x, y) }
        assertEquals(403, refused.httpStatus)
        assertEquals("TILE_SIGNATURE_INVALID", refused.errorCode)
        // A template on another host never leaves the QA origin.
        val foreign = layer.copy(tileTemplate = "https://tiles.example/{z}/{x}/{y}.png")
        assertThrows(IllegalArgumentException::class.java) { TwwrRepository(context).mapTile(foreign, 7, x, y) }
    }

    @Test
    fun expiredTokenIsRenewedWithoutAFailedRefresh() {
        refreshAt(50.7374, 7.0982, "Bonn")
        val before = stores.credentials()
        StubServer.expireIssuedTokens()

        // Renewal happens inside this refresh: no lastError, the same id with a new token, and
        // state READY.
        val state = refreshAt(50.7374, 7.0982, "Bonn")
        assertNull(state.lastError)
        assertEquals("FRESH", state.snapshotFreshness)
        val after = stores.credentials()
        assertEquals(before.id, after.id)
        assertNotEquals(before.token, after.token)
        assertEquals("READY", after.state)
    }

    @Test
    fun newInstallationRegistersAnotherIdentity() {
        refreshAt(50.7374, 7.0982, "Bonn")
        val before = stores.credentials()
        stores.beginNewInstallation()

        assertNull(refreshAt(50.7374, 7.0982, "Bonn").lastError)
        val after = stores.credentials()
        assertNotEquals(before.id, after.id)
        assertEquals(before.generation + 2, after.generation)
    }

    /**
     * Reads the outbox file as written; first throws if the entry is gone.
     */
    private fun outboxEntry(id: String): JSONObject {
        val pending = JSONObject(File(context.filesDir, "v302-write-outbox.json").readText()).getJSONArray("pending")
        return (0 until pending.length()).map(pending::getJSONObject).first { it.getString("id") == id }
    }

    @Test
    fun unavailableServerKeepsFeedbackPendingAndAWrongRequestBlocksIt() {
        refreshAt(53.5511, 9.9937, "Hamburg")
        // The next rain-feedback request gets 503 with a Retry-After of 600 s.
        StubServer.failNext("/rain-feedback", 503, 600)
        val retried = OutboundOperations.enqueueRain(context, null, "YES")
        OutboundOperations.drain(context)
        val pending = outboxEntry(retried)
        assertEquals("PENDING", pending.getString("state"))
        assertEquals("SERVICE_UNAVAILABLE", pending.getString("errorCode"))
        // Retry-After (600 s) wins over the first backoff step (30 s).
        assertTrue(pending.getLong("nextAttemptAt") > System.currentTimeMillis() + 500_000L)
        assertEquals(503, stores.integer("v302LastHttpStatus", 0))
        assertEquals("SERVICE_UNAVAILABLE", stores.string("v302LastApiErrorCode", ""))

        // An unknown event id must end BLOCKED with UNKNOWN_EVENT, while the earlier entry stays
        // PENDING through this second drain.
        val wrong = OutboundOperations.enqueueRain(context, "evt-gibt-es-nicht", "NO")
        OutboundOperations.drain(context)
        val blocked = outboxEntry(wrong)
        assertEquals("BLOCKED", blocked.getString("state"))
        assertEquals("UNKNOWN_EVENT", blocked.getString("errorCode"))
        assertEquals("PENDING", outboxEntry(retried).getString("state"))
    }
}
