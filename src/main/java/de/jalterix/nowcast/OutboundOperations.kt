/*
 * Keeps a JSON outbox file holding pending write operations of kind ACK or RAIN, each tagged with
 * an owner ID, plus a bounded list of IDs the server has confirmed. recordAck, on the
 * single-thread recorder, and enqueueRain, on the caller's thread, both append an entry and then
 * call kick. kick schedules a one-off and a periodic WorkManager request only while the current
 * owner has PENDING entries. drain sends due entries one at a time and either moves each ID to
 * "done" or records a retry time or a BLOCKED state. Every read-modify-write of the file runs
 * under dataLock and rewrites the whole file through AtomicFile.
 */
package de.jalterix.nowcast

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Durable, bounded write queue; sending is retried through WorkManager. */
object OutboundOperations {
    /**
     * Unique work names; with the KEEP policy in kick, repeated kicks leave an existing request in
     * place instead of replacing it.
     */
    private const val PERIODIC = "twwr-v302-outbox-retry"
    private const val WORK = "twwr-v302-outbox-send"
    /**
     * 2 MiB (2 * 1024 * 1024); read and write both enforce this limit.
     */
    private const val MAX_BYTES = 2_097_152
    /**
     * Compared with the whole pending array, so BLOCKED entries and entries of other owners also
     * use up the capacity.
     */
    private const val CAPACITY = 512
    /**
     * dataLock guards every file read and rewrite. senderLock allows only one drain at a time;
     * drain takes senderLock before dataLock, and no shown code takes them in the other order.
     */
    private val dataLock = Any()
    private val senderLock = Any()
    // Single worker with a bounded queue. When the queue is full, the ACK is
    // not recorded and a status message is stored instead.
    private val recorder = ThreadPoolExecutor(
        1,
        1,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(128),
    )

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "v302-write-outbox.json"))

    /**
     * Returns the parsed root or throws on oversize, malformed or wrongly shaped content, because
     * require throws IllegalArgumentException; only a missing file yields a fresh empty structure.
     */
    private fun read(context: Context): JSONObject {
        val file = file(context)
        return try {
            // Bound the file size before parsing it.
            val bytes = file.openRead().use { stream ->
                readBytesWithLimit(stream, MAX_BYTES)
            }
            JSONObject(String(bytes, Charsets.UTF_8)).also {
                require(it.optInt("format") == 1 && it.optJSONArray("pending") != null && it.optJSONArray("done") != null)
            }
        } catch (error: FileNotFoundException) {
            // A file that exists but cannot be opened is rethrown rather than treated as empty, so
            // a later write cannot replace its contents with an empty outbox.
            if (file.baseFile.exists()) {
                throw error
            }
            JSONObject().put("format", 1).put("pending", JSONArray()).put("done", JSONArray())
        }
    }

    /**
     * Exactly limit bytes are accepted; after 256 full 8192-byte reads the size is 2,097,152, and
     * the next positive read throws before anything is copied.
     */
    private fun readBytesWithLimit(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (out.size() + read > limit) throw IllegalArgumentException("Versandverzeichnis überschreitet das Budget")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * require fails before the file is touched; failWrite discards the partial write so the
     * previous contents stay in place.
     */
    private fun write(context: Context, root: JSONObject) {
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        val file = file(context)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Duplicate IDs, pending or already done, return silently, so re-appending the same operation
     * is a no-op. The capacity check comes after this, so a duplicate never fails on a full queue.
     * Read errors propagate instead of resetting the file.
     */
    private fun append(context: Context, owner: String, kind: String, id: String, body: JSONObject) {
        synchronized(dataLock) {
            val root = read(context)
            val pending = root.getJSONArray("pending")
            val done = root.getJSONArray("done")
            if ((0 until pending.length()).any { pending.getJSONObject(it).optString("id") == id } ||
                (0 until done.length()).any { done.optString(it) == id }
            ) return
            if (pending.length() >= CAPACITY) throw IllegalStateException("Versandwarteschlange voll; vorhandene Einträge bleiben erhalten")
            pending.put(
                JSONObject()
                    .put("id", id).put("owner", owner).put("kind", kind).put("body", body)
                    .put("createdAt", System.currentTimeMillis()).put("attempts", 0).put("nextAttemptAt", 0).put("state", "PENDING"),
            )
            write(context, root)
        }
    }

    fun recordAck(context: Context, event: WarningSummary, phase: String) {
        // The application context is captured because the task runs later on the recorder thread.
        val appContext = context.applicationContext
        val stores = LegacyStores(appContext)
        val owner = stores.credentials().id
        if (owner.isBlank() || !stores.supports("ACK_V2")) return
        // execute throws RejectedExecutionException when the worker is busy and its 128-slot queue
        // is full; the outer runCatching turns that into a status message instead of an error for
        // the caller.
        runCatching {
            recorder.execute {
                runCatching {
                    val ack = WritePayloads.ack(owner, event.eventId, event.revision, phase)
                    append(appContext, owner, "ACK", ack.getString("ackId"), ack)
                    kick(appContext)
                }.onFailure {
                    stores.setString("v302OutboxStatus", "ACK konnte nicht vorgemerkt werden; Warnzustand bleibt unverändert")
                }
            }
        }.onFailure { stores.setString("v302OutboxStatus", "ACK-Aufzeichnung ausgelastet; Warnzustellung hat Vorrang") }
    }

    /**
     * A fresh UUID per call means RAIN entries never deduplicate. Capacity or file errors
     * propagate to the caller, and the returned ID is the one later sent and checked against the
     * receipt.
     */
    fun enqueueRain(context: Context, eventId: String?, answer: String): String {
        val stores = LegacyStores(context)
        val owner = stores.credentials().id
        if (owner.isBlank() || !stores.supports("RAIN_FEEDBACK_V1")) throw IllegalArgumentException("Server hat Regenfeedback noch nicht freigegeben")
        val id = UUID.randomUUID().toString()
        append(context, owner, "RAIN", id, WritePayloads.feedback(id, eventId, answer))
        stores.setString("v302FeedbackStatus", "Rückmeldung vorgemerkt – noch nicht vom Server bestätigt")
        kick(context)
        return id
    }

    fun kick(context: Context) {
        val owner = LegacyStores(context).credentials().id
        // A read failure counts as false, so nothing is scheduled; BLOCKED entries and entries of
        // other owners also do not trigger scheduling.
        if (owner.isBlank() || !synchronized(dataLock) {
                runCatching {
                    val pending = read(context).getJSONArray("pending")
                    (0 until pending.length()).any { pending.getJSONObject(it).optString("owner") == owner && pending.getJSONObject(it).optString("state") == "PENDING" }
                }.getOrDefault(false)
            }
        ) return
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val work = WorkManager.getInstance(context)
        // The backoff starts at 30 seconds and grows exponentially when the work asks WorkManager
        // for a retry.
        work.enqueueUniqueWork(
            WORK,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(OutboundWorker::class.java).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(),
        )
        // This 15-minute periodic request remains until drain finds nothing PENDING for the
        // current owner.
        work.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(OutboundWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(constraints).build(),
        )
    }

    /**
     * Looks the ID up only in pending and returns without writing if it is gone. The item passed
     * to mutate is the object inside root's array, so changes to it are saved by the write that
     * follows.
     */
    private fun update(context: Context, id: String, mutate: (JSONObject, JSONObject) -> Unit) {
        synchronized(dataLock) {
        val root = read(context)
        val pending = root.getJSONArray("pending")
        val item = (0 until pending.length()).map { pending.getJSONObject(it) }.firstOrNull { it.optString("id") == id } ?: return
        mutate(root, item); write(context, root)
        }
    }

    /**
     * Runs at most 8 rounds and starts no new round after 90 seconds. It returns whether the
     * current owner still has PENDING entries.
     */
    fun drain(context: Context): Boolean = synchronized(senderLock) {
        val stores = LegacyStores(context); val api = TwwrApi(context, stores)
        // elapsedRealtime is monotonic, so the time budget ignores wall-clock changes;
        // nextAttemptAt uses wall-clock time instead.
        val start = SystemClock.elapsedRealtime()
        for (round in 0 until 8) {
            if (SystemClock.elapsedRealtime() - start > 90_000L) break
            val owner = stores.credentials().id
            // The entry is copied through toString so the network call below runs on a snapshot
            // without holding dataLock.
            val candidate = synchronized(dataLock) {
                val pending = read(context).getJSONArray("pending")
                (0 until pending.length()).map { pending.getJSONObject(it) }
                    .firstOrNull { it.optString("owner") == owner && it.optString("state") == "PENDING" && it.optLong("nextAttemptAt") <= System.currentTimeMillis() }
                    ?.let { JSONObject(it.toString()) }
            } ?: break
            // Entries whose nextAttemptAt is still in the future are skipped; when none is due the
            // loop ends early.
            val id = candidate.getString("id"); val kind = candidate.getString("kind")
            try {
                val body = candidate.getJSONObject("body")
                if (kind == "ACK") WritePayloads.validateAckReceipt(api.postAck(body, owner), id)
                else if (kind == "RAIN") WritePayloads.validateFeedbackReceipt(api.postRainFeedback(body, id, owner), id)
                else throw IllegalStateException("Unbekannte Versandoperation")
                // If the entry was removed while the request ran, update finds nothing and writes
                // nothing.
                update(context, id) { root, _ ->
                    val pending = root.getJSONArray("pending"); val filtered = JSONArray()
                    (0 until pending.length()).forEach { if (pending.getJSONObject(it).optString("id") != id) filtered.put(pending.getJSONObject(it)) }
                    root.put("pending", filtered)
                    val done = root.getJSONArray("done"); val boundedDone = JSONArray()
                    // Keeps the newest 2047 IDs and then adds one, so "done" holds at most 2048.
                    // With 2048 stored, copying starts at position 1, and 2047 kept plus the new
                    // ID gives 2048 again.
                    for (position in maxOf(0, done.length() - 2047) until done.length()) boundedDone.put(done.getString(position))
                    boundedDone.put(id)
                    root.put("done", boundedDone)
                }
                stores.setString("v302OutboxStatus", "Letzte Operation vom Server bestätigt")
                if (kind == "RAIN") stores.setString("v302FeedbackStatus", "Rückmeldung angenommen – unbestätigte Beobachtung, keine Warnentscheidung")
            } catch (error: Exception) {
                // Any exception that is not a TwwrApiException, including receipt validation
                // errors and an unknown kind, leaves apiError null. Such an entry is not retryable
                // and is stored with the local-validation error code.
                val apiError = error as? TwwrApiException
                // A disabled capability stays retryable with the same operation
                // ID, using a 900 second retry hint.
                val unavailableCapability = apiError?.errorCode == "CAPABILITY_UNAVAILABLE"
                val retryable = unavailableCapability || (apiError != null && WriteContractPolicy.retryable(apiError.httpStatus, apiError.retryable))
                update(context, id) { _, item ->
                    val attempts = item.optInt("attempts") + 1
                    // The retry hint is 900 seconds for a disabled capability, otherwise the
                    // server's retryAfterSeconds, or 0 if there is none.
                    val delay = WriteContractPolicy.retryDelayMillis(attempts, if (unavailableCapability) 900L else apiError?.retryAfterSeconds ?: 0L)
                    item.put("attempts", attempts).put("nextAttemptAt", System.currentTimeMillis().plusClamped(delay))
                        .put("state", if (retryable) "PENDING" else "BLOCKED").put("errorCode", apiError?.errorCode ?: "RECEIPT_OR_LOCAL_VALIDATION_FAILED")
                }
                stores.setString("v302OutboxStatus", if (retryable) "Versand wird später mit derselben Operations-ID wiederholt" else "Versand blockiert; Diagnose prüfen")
                if (kind == "RAIN") stores.setString("v302FeedbackStatus", if (retryable) "Rückmeldung wartet auf erneuten Versand" else "Rückmeldung nicht bestätigt; Versand blockiert")
            }
        }
        // This check ignores nextAttemptAt, so entries waiting for a later retry still count as
        // pending.
        val stillPending = synchronized(dataLock) {
            val pending = read(context).getJSONArray("pending")
            (0 until pending.length()).any { pending.getJSONObject(it).optString("state") == "PENDING" && pending.getJSONObject(it).optString("owner") == stores.credentials().id }
                // The periodic safety net is cancelled only when nothing for the current owner is
                // still PENDING, under the same lock, so an append made after this check finds it
                // cancelled and kick schedules it again.
                .also { if (!it) WorkManager.getInstance(context).cancelUniqueWork(PERIODIC) }
        }
        stillPending
    }

    /**
     * Entries of any other owner count as previousInstallation whatever their state, and any
     * non-PENDING entry of the current owner counts as blocked. On any read failure the UNREADABLE
     * marker is returned; read never writes, so the file is left as it was.
     */
    fun summary(context: Context) = synchronized(dataLock) { runCatching {
        val root = read(context); val entries = root.getJSONArray("pending"); val owner = LegacyStores(context).credentials().id
        var pending = 0; var blocked = 0; var other = 0
        for (index in 0 until entries.length()) {
            val item = entries.getJSONObject(index)
            when {
                item.optString("owner") != owner -> other++
                item.optString("state") == "PENDING" -> pending++
                else -> blocked++
            }
        }
        JSONObject().put("pending", pending).put("blocked", blocked).put("previousInstallation", other).put("rememberedReceipts", root.getJSONArray("done").length())
    }.getOrElse { JSONObject().put("state", "UNREADABLE").put("originalPreserved", true) } }
}

/**
 * Saturates instead of overflowing: (Long.MAX_VALUE - 10).plusClamped(20) returns Long.MAX_VALUE.
 */
private fun Long.plusClamped(value: Long) = if (value > Long.MAX_VALUE - this) Long.MAX_VALUE else this + value
