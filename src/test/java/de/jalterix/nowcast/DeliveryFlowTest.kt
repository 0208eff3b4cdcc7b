/*
 * Robolectric tests of the warning delivery path. Each test runs `TwwrRepository.refreshAll`
 * against the scenarios that `StubServer` serves, then checks what it left behind: posted
 * notifications, the event ledger and history in `LegacyStores`, WARNING_DELIVERY and audio
 * entries in `RuntimeDiagnostics`, ACK ids in the outbox, and files under alarm-diagnostics.
 * `flowHost` gives each test a fresh application, and `quiesce` runs after it. The audio tests
 * replace the media player and speech engine with shadows and advance the main looper by hand, so
 * tone length and ordering are fixed rather than timed.
 */
package de.jalterix.nowcast

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import java.util.Locale
import de.jalterix.nowcast.stub.StubServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DeliveryFlowTest {
    private lateinit var app: Application
    private val event = "evt-siebengebirge-gewitter"

    @Before fun start() { app = flowHost() }
    @After fun quiet() = quiesce()

    /**
     * Every call starts from the repository's initial state with supplemental fetching off, so
     * each refresh reflects only the stored data and the server's answer.
     */
    private fun refresh() = TwwrRepository(app).let { it.refreshAll(it.initialState(), supplemental = false) }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Keeps only WARNING_DELIVERY entries and returns their detail objects in the order read,
     * which is why the first test checks `last()`.
     */
    private fun deliveries() = RuntimeDiagnostics.read(app).let { a -> (0 until a.length()).map(a::getJSONObject) }
        .filter { it.getString("topic") == "WARNING_DELIVERY" }.map { it.getJSONObject("detail") }

    /**
     * Job 4: a refresh bringing a new RED event posts it on the red channel, keeps ledger and history,
     * queues the ACK; once the source closes the event, the next refresh gives the all-clear quietly.
     */
    @Test fun newRedEventIsNotified() {
        assertNull(refresh().lastError)
        // Notifications are looked up by the event id as tag and 302 as id. The all-clear is
        // looked up the same way later, so it replaces the alert.
        val posted = notifications().getNotification(event, 302)
        assertEquals("weather_alarms_custom_v4", posted.channelId)
        assertEquals("Unwetterwarnung vor schwerem Gewitter", posted.extras.getString(Notification.EXTRA_TITLE))
        val stores = LegacyStores(app)
        val seen = WarningDeliveryLedger.previous(stores.eventLedger(), event)
        // After the first refresh the ledger holds revision 2 as active. The all-clear below must
        // move it to revision 3, inactive.
        assertEquals(2L to true, seen?.revision to seen?.active)
        val history = JSONArray(stores.string("warningHistory", "[]")).getJSONObject(0)
        assertEquals(event to "ALERT", history.getString("eventId") to history.getString("delivery"))
        assertEquals("HANDED_TO_ANDROID_ALERT", deliveries().last().getString("reason"))
        val alarm = File(app.filesDir, "alarm-diagnostics").listFiles().orEmpty().single()
        assertEquals(event, JSONObject(File(alarm, "alarm.json").readText()).getString("eventId"))
        val ack = WriteContractPolicy.ackId(stores.credentials().id, event, 2, "NOTIFIED")
        // ACKs reach the outbox asynchronously, so the test polls with `until` rather than
        // asserting right away.
        until { ack in outbox(app) }
        StubServer.publish("siebengebirge-entwarnung")
        // The all-clear scenario is withdrawn in `finally`, so it cannot leak into later tests
        // even if the refresh throws.
        try { refresh() } finally { StubServer.withdraw("siebengebirge-entwarnung") }
        val clear = notifications().getNotification(event, 302)
        assertEquals("twwr_v302_silent" to "Entwarnung: Gewitter abgezogen", clear.channelId to clear.extras.getString(Notification.EXTRA_TITLE))
        val closed = WarningDeliveryLedger.previous(stores.eventLedger(), event)
        assertEquals(3L to false, closed?.revision to closed?.active)
        assertEquals("CLEAR", JSONArray(stores.string("warningHistory", "[]")).getJSONObject(1).getString("delivery"))
    }

    /** A level below the user's minimum ("Nur Violett") is not posted, and the audit says why. */
    @Test fun levelBelowMinimumIsFiltered() {
        // Raises the minimum to the top level before the first refresh, so the RED event falls
        // below it.
        LegacyStores(app).setString("minSeverity", "extreme")
        refresh()
        assertNull(notifications().getNotification(event, 302))
        assertEquals("USER_HAZARD_OR_LEVEL_FILTER", deliveries().single { it.getString("eventId") == event }.getString("reason"))
        // A filtered event is not entered in the ledger at all.
        assertTrue(WarningDeliveryLedger.previous(LegacyStores(app).eventLedger(), event) == null)
    }

    /** Job 5: the ALERT plays its tone, then the German speech, and queues ACK SPOKEN. */
    @Test fun alertPlaysToneThenGermanSpeech() {
        // The device: tones decode to one second of sound, German speech is installed.
        val players = mutableListOf<MediaPlayer>()
        // `MediaInfo(1000, 0)` gives each tone a 1000 ms duration with no preparation delay, so
        // the tone ends exactly after one second of looper time.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        refresh()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val tone = shadowOf(players.single())
        assertEquals(DataSource.toDataSource(app, WarningNotifications.toneUri(app, "evac_buzzer")), tone.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.state)
        // No speech engine exists until the tone has finished, which shows the speech only starts
        // after the tone.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        looper.idleFor(Duration.ofMillis(1000))
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not initialise on its own, so the test reports success by hand before
        // expecting the language and the spoken text.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        looper.idle()
        assertEquals(Locale.GERMANY, speech.currentLanguage)
        assertEquals("Achtung: Schweres Gewitter mit Hagel und Sturmböen am Warnort.", speech.lastSpokenText)
        val ack = WriteContractPolicy.ackId(LegacyStores(app).credentials().id, event, 2, "SPOKEN")
        until { ack in outbox(app) }
    }

    /** A request that waited behind an earlier run is not cut off as expired while it plays. */
    @Test fun startedAudioIsNotExpiredByItsQueueTime() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Tones last 100 s and voice is off, so only the two tones occupy the queue.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100_000, 0) }
        LegacyStores(app).setBool("voiceAlerts", false)
        val warning = refresh().warnings.single { it.eventId == event }
        // A second request, queued while the first tone plays.
        AlertAudioController.enqueue(app, warning.copy(eventId = "evt-zweite-meldung"), "weather_alarms_custom_v4", "evac_buzzer")
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // After 101 s the first tone has ended, so the second player has been created.
        looper.idleFor(Duration.ofSeconds(101))
        assertEquals(2, players.size)
        // Another 30 s into the second tone, it must still be playing with no AUDIO_STOPPED entry.
        // Its waiting time in the queue must not count against it.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        assertTrue(RuntimeDiagnostics.read(app).let { a -> (0 until a.length()).none { a.getJSONObject(it).getString("topic") == "AUDIO_STOPPED" } })
    }

    /** Monitoring switched off before the audio starts: nothing plays, and the reason is recorded. */
    @Test fun audioIsSuppressedWithMonitoringOff() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        refresh()
        // Monitoring is switched off after the refresh but before the looper runs, so the queued
        // start sees the new setting.
        LegacyStores(app).setBool("monitoring", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(players.isEmpty())
        val suppressed = RuntimeDiagnostics.read(app).let { a -> (0 until a.length()).map(a::getJSONObject) }.single { it.getString("topic") == "AUDIO_SUPPRESSED" }
        assertEquals("MONITORING_DISABLED", suppressed.getJSONObject("detail").getString("reason"))
    }

    /** An alarm folder that can't be written: the capture ends without a crash and records its outcome. */
    @Test fun mapEvidenceIntoUnwritableFolderRecordsOutcome() {
        val warning = refresh().warnings.single { it.eventId == event }
        // A plain file where a folder is expected, so the alarm folder beneath it can't be
        // created.
        val blocked = File(app.filesDir, "kein-ordner").apply { writeText("") }
        AlarmMapEvidence.enqueue(app, File(blocked, "alarm"), warning)
        until { LegacyStores(app).string("v302ArchiveStatus", "").isNotEmpty() }
        assertEquals("Kartenbelege nicht speicherbar; Alarmmetadaten bleiben erhalten.", LegacyStores(app).string("v302ArchiveStatus", ""))
    }

    /** With map evidence switched on, the alarm's folder gets the four map pictures drawn from the server's tiles and track. */
    @Test fun alarmMapEvidenceWhenEnabled() {
        // A full refresh runs at a second location first, before switching to the warning location
        // for the alarm.
        installedWithLocation(app, 52.52, 13.405, "Berlin")
        TwwrRepository(app).let { it.refreshAll(it.initialState()) }
        installedWithLocation(app, 50.6736, 7.1925, "Königswinter")
        LegacyStores(app).setBool("v304AlarmMapEvidence", true)
        refresh()
        val alarm = File(app.filesDir, "alarm-diagnostics").listFiles().orEmpty().single()
        // Map capture runs asynchronously and takes longer, so this wait is given 60 instead of
        // the default.
        until(60) { File(alarm, "map-evidence.json").isFile }
        val evidence = JSONObject(File(alarm, "map-evidence.json").readText())
        println("EVIDENCE " + evidence.toString(2))
        assertEquals("CAPTURE_ATTEMPTED", evidence.getString("state"))
        assertTrue(evidence.getJSONObject("PRECIPITATION").getInt("loadedTiles") > 0)
        assertTrue(evidence.getJSONObject("STORM_TRACKING").getBoolean("vectorGeometryPresent"))
        assertTrue(File(alarm, "02-storm-tracking.png").length() > 0)
    }
}
