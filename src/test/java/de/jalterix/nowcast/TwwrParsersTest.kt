/*
 * Feeds TwwrParsers hand-built JSON in which valid entries sit among mistyped, missing or
 * out-of-range ones, and checks which entries survive, in what order and with which fallback
 * values. One test goes through the stub server instead, to show that the warning state a refresh
 * saves parses back as the next start's initial state.
 */
package de.jalterix.nowcast

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON rules the warning, map and track jobs rest on (org.json is Android's, hence Robolectric). */
@RunWith(RobolectricTestRunner::class)
class TwwrParsersTest {
    private val bonn = SavedLocation(50.73, 7.10, "Bonn", 0f, 20)

    /**
     * revision is Any so a case can pass a number, a quoted string or a fraction; extra is raw
     * JSON spliced in before the closing brace, so it starts with a comma.
     */
    private fun event(id: String, revision: Any, extra: String = "") = JSONObject(
        """{"eventId":"$id","revision":$revision,"status":"ACTIVE","overallSeverity":"RED",
           "display":{"title":"Unwetter $id","body":"Schweres Gewitter"},"hazards":["THUNDERSTORM","HAIL","X"]$extra}"""
    )

    @After fun quiet() = quiesce()

    @Test
    fun warningStateWrittenByRepositoryParsesBack() {
        AppHost.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        installedWithLocation(context, 50.6736, 7.1925, "Königswinter")
        val repository = TwwrRepository(context)
        val fresh = repository.refreshAll(repository.initialState(), supplemental = false)
        assertEquals("FRESH", fresh.snapshotFreshness)
        // The refresh must yield a warning with a track, sources and known hazards, so the round
        // trip covers those fields.
        assertTrue(fresh.warnings.any { it.trackId != null && it.sources.isNotEmpty() && it.knownHazards.isNotEmpty() })
        // The warningState the repository saved is what the next start shows, unconfirmed; it
        // carries no changeKind.
        val cached = TwwrRepository(context).initialState().warnings
        assertEquals(fresh.warnings.map { it.copy(confirmed = false, changeKind = "") }, cached)
    }

    @Test
    fun localStatusStaysOnTheSafeSideWhenMissingOrMalformed() {
        val safe = LocalWarningStatus(incomplete = true, clearAllowed = false, reasons = emptyList())
        assertEquals(safe, TwwrParsers.localWarningStatus(JSONObject()))
        assertEquals(safe, TwwrParsers.localWarningStatus(JSONObject("""{"data":{"localWarningStatus":"complete"}}""")))
        // Every field is mistyped, null or negative (booleans as strings, a count as a string,
        // -2), and the result must still be the fallback.
        val malformed = JSONObject(
            """{"data":{"localWarningStatus":{"incomplete":"false","clearAllowed":"true","activeIncomplete":0,
               "clearUncertain":null,"reasons":"kein Array","uncertainActiveCandidates":"3","uncertainClearCandidates":-2}}}"""
        )
        assertEquals(safe, TwwrParsers.localWarningStatus(malformed))

        val complete = TwwrParsers.localWarningStatus(
            JSONObject(
                """{"data":{"localWarningStatus":{"incomplete":false,"clearAllowed":true,"activeIncomplete":false,
                   "clearUncertain":false,"reasons":["  Radar teilweise gestört ",""," null "],"uncertainActiveCandidates":2,"uncertainClearCandidates":1}}}"""
            )
        )
        // Reasons are trimmed, and blank or literal null entries are dropped: three inputs leave
        // one.
        assertEquals(LocalWarningStatus(false, true, listOf("Radar teilweise gestört"), false, false, 2, 1), complete)
    }

    @Test
    fun trackCandidatesAreNearestFirstTiesByIdAndFarOnesLeftOut() {
        // Entry shapes: a bare id string, an object without a position, centroids as a [lon, lat]
        // array or a {lon, lat} object, a path only, and an object without a trackId.
        val index = JSONObject(
            """{"data":{"tracks":[
                 "trk-listed",
                 {"trackId":"trk-none"},
                 {"trackId":"trk-b","currentCentroid":[7.20,50.73]},
                 {"trackId":"trk-far","currentCentroid":[9.00,52.00]},
                 {"trackId":"trk-a","paths":[[[7.30,50.73],[7.20,50.73]]]},
                 {"trackId":"trk-near","currentCentroid":{"lon":7.11,"lat":50.73}},
                 {"currentCentroid":[7.10,50.73]}]}}"""
        )
        val candidates = TwwrParsers.trackCandidates(index, bonn)
        // trk-near lies 0.01° of longitude off, under a kilometre. trk-a's path reaches trk-b's
        // centroid and both distances are equal, so the id decides. trk-none has no position and
        // comes last with a null distance. trk-far, well over 100 km off, is left out, as are the
        // string and the id-less entry.
        assertEquals(listOf("trk-near", "trk-a", "trk-b", "trk-none"), candidates.map { it.id })
        assertEquals(candidates[1].distanceKm, candidates[2].distanceKm)
        assertNull(candidates[3].distanceKm)
        assertEquals(1, candidates[1].track?.paths?.size)
        // trackIds keeps index order, bare strings included; only the entry without a trackId is
        // missing.
        assertEquals(listOf("trk-listed", "trk-none", "trk-b", "trk-far", "trk-a", "trk-near"), TwwrParsers.trackIds(index))
        assertTrue(TwwrParsers.trackIndexHasInlineObjects(index))
        assertFalse(TwwrParsers.trackIndexHasInlineObjects(JSONObject("""{"data":{"tracks":["trk-1","trk-2"]}}""")))
    }

    @Test
    fun projectionsAreOrderedByLeadMinutesAndOnlyExplicitRightsShowThem() {
        // Projections arrive unordered; the one whose lead is the string "50" and the one at
        // longitude 200 must be dropped, and the rest sorted.
        val track = JSONObject(
            """{"trackId":"trk-1","trackingState":"RELIABLE","trackQuality":"HIGH","projectionRole":"SERVER_PRESENTATION_ONLY",
               "projectionVersion":2,"projectionWarningRights":false,"warningRights":false,"currentCentroid":[7.10,50.70],
               "projections":[{"leadMinutes":30,"point":[7.25,50.76]},{"leadMinutes":10,"point":[7.15,50.72],"uncertaintyRadiusKm":1.0},
                 {"leadMinutes":"50","point":[7.4,50.8]},{"leadMinutes":40,"point":[7.30,50.78]},{"leadMinutes":60,"point":[200,50]},
                 {"leadMinutes":20,"point":{"lon":7.20,"lat":50.74}}]}"""
        )
        val view = TwwrParsers.track(JSONObject().put("data", JSONObject().put("track", track)), "trk-1")
        assertEquals(listOf(10, 20, 30, 40), view.projections.map { it.leadMinutes })
        assertEquals(GeoPoint(7.15, 50.72), view.projections[0].point)
        // With warningRights present, even as false, the projection counts as reliable; removing
        // only that field turns it off.
        assertTrue(view.reliableProjection)
        assertTrue(view.visibleOnMap)

        track.remove("warningRights")
        assertFalse(TwwrParsers.track(JSONObject().put("data", JSONObject().put("track", track)), "trk-1").reliableProjection)
        // A response without a track gives an empty view under the requested id, hidden from the
        // map.
        val empty = TwwrParsers.track(JSONObject("""{"data":{}}"""), "trk-9")
        assertEquals(TrackView("trk-9", emptyList()), empty)
        assertFalse(empty.visibleOnMap)
    }

    @Test
    fun malformedEventIsSkippedWhileTheOthersStay() {
        val e7 = event("e7", 7, ""","validUntil":17,"speech":"kein Objekt","sources":"keine","hazards":null""")
        // Skipped: a string, null, a blank id, revisions given as a string, a fraction or a
        // negative number, and e6 without a display title. Parsing goes on past each, and e7
        // survives despite its mistyped optional fields.
        val raw = JSONObject(
            """{"freshness":{"state":"AGING"},"data":{"events":[
                 ${event("e1", 2)}, "kaputt", null, ${event("  ", 1)}, ${event("e3", "\"2\"")}, ${event("e4", 1.5)},
                 ${event("e5", -1)}, {"eventId":"e6","revision":1,"overallSeverity":"RED","display":{"body":"ohne Titel"}}, $e7]}}"""
        )
        val (freshness, events) = TwwrParsers.snapshot(raw)
        assertEquals("AGING", freshness)
        assertEquals(listOf("e1", "e7"), events.map { it.eventId })
        val kept = events[1]
        assertEquals(7L, kept.revision)
        // A numeric validUntil comes back null, and the mistyped speech, sources and hazards fall
        // back to empty values.
        assertNull(kept.validUntil)
        assertEquals("", kept.speech)
        assertTrue(kept.sources.isEmpty() && kept.hazards.isEmpty() && kept.knownHazards.isEmpty())

        // A malformed single event never matches the id it was asked for, so it cannot close it.
        val (eventFreshness, closed) = TwwrParsers.event(JSONObject("""{"freshness":{"state":"FRESH"},"data":{"event":{"eventId":"e1"}}}"""))
        assertEquals("FRESH", eventFreshness)
        assertEquals("", closed.eventId)
    }
}
