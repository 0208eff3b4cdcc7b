/*
 * Keeps a bounded JSON log of diagnostic events in one AtomicFile in the app's files directory,
 * and builds a snapshot of the notification-monitoring state. record reads the stored array
 * through read, keeps the newest entries, appends a redacted event, trims it per topic and by
 * serialized size, and rewrites the whole file. read and record are synchronized on the object, so
 * their read-modify-write steps do not interleave within one process. Failures are swallowed: read
 * falls back to an empty array, and record falls back to Unit.
 */
package de.jalterix.nowcast

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.app.NotificationManager
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object RuntimeDiagnostics {
    private const val FILE_NAME = "v303-runtime-diagnostics.json"
    private const val MAX_EVENTS = 400
    private const val MAX_PER_TOPIC = 100
    private const val MAX_BYTES = 480 * 1024
    private const val MAX_READ_BYTES = 512 * 1024

    /**
     * A missing file, a file over MAX_READ_BYTES or invalid JSON all end in an empty array through
     * getOrDefault.
     */
    @Synchronized
    fun read(context: Context): JSONArray = runCatching {
        val source = AtomicFile(File(context.filesDir, FILE_NAME))
        val bytes = source.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The size is checked before writing, so the buffer never grows past 512 KiB.
                require(output.size() + read <= MAX_READ_BYTES)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        JSONArray(bytes.toString(StandardCharsets.UTF_8))
    }.getOrDefault(JSONArray())

    /**
     * If the stored file cannot be read, read returns an empty array, and this write replaces the
     * old log with just the new event.
     */
    @Synchronized
    fun record(context: Context, topic: String, detail: JSONObject) = runCatching {
        val current = read(context)
        val events = JSONArray()
        // Copies only the newest MAX_EVENTS - 1 entries, so the count is at most 400 after the
        // append; with 450 stored, copying starts at index 51 and keeps 399.
        for (index in maxOf(0, current.length() - MAX_EVENTS + 1) until current.length()) {
            events.put(current[index])
        }
        events.put(
            JSONObject()
                .put("at", Instant.now().toString())
                .put("topic", topic)
                .put("detail", DiagnosticExporter.redact(detail, false)),
        )
        var sameTopic = 0
        for (index in 0 until events.length()) {
            if (events.optJSONObject(index)?.optString("topic") == topic) sameTopic += 1
        }
        var index = 0
        // Removes the oldest entries of this topic first; index only advances past other topics,
        // because remove shifts later entries down.
        while (sameTopic > MAX_PER_TOPIC && index < events.length()) {
            if (events.optJSONObject(index)?.optString("topic") == topic) {
                events.remove(index)
                sameTopic -= 1
            } else {
                index += 1
            }
        }
        // Then drops the oldest entries of any topic until the text fits in 480 KiB, but always
        // keeps at least one entry, which is the newest event.
        while (events.toString().toByteArray(StandardCharsets.UTF_8).size > MAX_BYTES && events.length() > 1) {
            events.remove(0)
        }
        val target = AtomicFile(File(context.filesDir, FILE_NAME))
        val output = target.startWrite()
        try {
            output.write(events.toString().toByteArray(StandardCharsets.UTF_8))
            target.finishWrite(output)
        } catch (exception: Exception) {
            // failWrite discards the partial write so the previous file stays in place; the
            // rethrown exception is then absorbed by runCatching.
            target.failWrite(output)
            throw exception
        }
        Unit
    }.getOrDefault(Unit)

    /**
     * Unlike read and record, this snapshot is not wrapped in runCatching, so exceptions from its
     * calls propagate to the caller.
     */
    fun monitoring(context: Context): JSONObject {
        val store = LegacyStores(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Below Android 13 there is no runtime notification permission, so it counts as granted.
        val permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val channels = JSONArray()
        // The importance is JSONObject.NULL for any channel that getNotificationChannel does not
        // find.
        listOf("monitoring", "weather_prewarnings_custom_v4", "weather_alarms_custom_v4", "weather_extreme_custom_v1", "twwr_v302_silent")
            .forEach { id ->
                channels.put(JSONObject().put("id", id).put("importance", manager.getNotificationChannel(id)?.importance ?: JSONObject.NULL))
            }
        return JSONObject()
            .put("observedAt", Instant.now().toString())
            .put("requested", store.settings().monitoring)
            .put("permissionGranted", permission)
            .put("notificationsEnabled", manager.areNotificationsEnabled())
            .put("serviceRunning", WeatherMonitorService.running)
            .put("hasSavedLocation", store.hasLocation())
            .put("channels", channels)
            .put("lastAttemptAt", store.long("v302MonitorAttemptAt", 0))
            .put("nextPlannedAt", store.long("v302NextMonitorAt", 0))
            .put("lastSuccessAt", store.long("v303MonitorSuccessAt", 0))
            .put("lastStopReason", store.string("v303MonitorStopReason", ""))
            .put("lastStartError", store.string("v302MonitorError", ""))
    }
}
