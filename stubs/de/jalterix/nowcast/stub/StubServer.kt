/*
 * Stand-in (not app code): replaces the TWWR warning server at
 * https://staging-api.nowcast-service.example/api/v2, which cannot be reached here. It listens on
 * port 443 of the loopback address the JVM's hosts file gives that name (127.0.0.1 by default),
 * inside the JVM that runs the app; the hosts file and trust store (surefire argLine) point the
 * app's unchanged URLs at it. Every answer is computed from the request, the state it issued
 * (installations, tokens, push registrations, tile sessions, receipts) and the data files in
 * stubs/data/ (see StubData.kt and StubTiles.kt).
 */
package de.jalterix.nowcast.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 2xx, sent as an error envelope. */
internal class StubError(
    val status: Int, val code: String, message: String, val retryable: Boolean? = null, val retryAfter: Long? = null,
) : Exception(message)

/** One parsed request. */
internal class StubRequest(val method: String, val path: String, val query: Map<String, String>, private val exchange: HttpExchange, val body: JSONObject?) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun double(name: String, range: ClosedFloatingPointRange<Double>): Double =
        query[name]?.toDoubleOrNull()?.takeIf { it.isFinite() && it in range }
            ?: throw StubError(400, "INVALID_PARAMETER", "Parameter $name fehlt oder liegt außerhalb von $range", false)
}

object StubServer {
    private const val HOST = "staging-api.nowcast-service.example"
    private const val PORT = 443
    private const val BASE = "/api/v2"
    // The server runs once per JVM; Robolectric may load this object once per sandbox, so the
    // started mark is a system property.
    private const val STARTED = "nowcast.stub.started"

    private val random = SecureRandom()
    internal val data by lazy { StubData() }

    private class Token(val installationId: String, val issuedAt: Long, val expiresAt: Long, var revoked: Boolean = false)
    private class Installation(val id: String, val key: String) {
        var pushToken: String? = null
        var pushSecret: String? = null
        val tileSessions = mutableListOf<Pair<String, Long>>()
    }

    private val installations = HashMap<String, Installation>()
    private val byKey = HashMap<String, Installation>()
    private val tokens = HashMap<String, Token>()
    private val receipts = HashMap<String, JSONObject>()
    private var expiredBefore = 0L
    private var failNext: Triple<Int, Long, String>? = null

    /** Starts the server once per JVM; later calls (also from other Robolectric sandboxes) do nothing. */
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED) != null) return
            val pass = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/tls.p12").use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }
            // The default TLS provider: under Robolectric that is Conscrypt, whose server side works
            // where the JDK's own TLS classes do not (BUILD-NOTES.md).
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            // Listens where the JVM's hosts file points the server's name (127.0.0.1 unless the
            // build's stub.ip says another loopback address).
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), PORT), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            server.createContext("/") { exchange -> handle(exchange) }
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
            // never keeps the JVM alive.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            System.setProperty(STARTED, "true")
        }
    }

    // ---- Test control (the stand-in's business, not the app's) ----
    // The calls go to the running server over HTTPS: Robolectric may load this object once per
    // sandbox, and only the instance that started the server holds its state.

    /** Every token issued until now is refused from here on as expired (401), as after its expiry. */
    fun expireIssuedTokens() {
        control("expire-tokens")
    }

    /** The next request whose path ends with [pathEnd] is answered [status] with Retry-After [retryAfterSeconds]. */
    fun failNext(pathEnd: String, status: Int, retryAfterSeconds: Long) {
        control("fail-next?status=$status&retryAfter=$retryAfterSeconds&pathEnd=${URLEncoder.encode(pathEnd, "UTF-8")}")
    }

    /**
     * The data of the signed wake the server would send through FCM to the registered [fcmToken]
     * for [eventId], signed with the secret it issued for that token.
     */
    fun pushWake(fcmToken: String, eventId: String): Map<String, String> {
        val json = control("push-wake?token=${URLEncoder.encode(fcmToken, "UTF-8")}&eventId=${URLEncoder.encode(eventId, "UTF-8")}")
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    /** The data files' entry held back under [name] (a later event revision, a coming release) is published, as if just issued. */
    fun publish(name: String) {
        control("publish?name=${URLEncoder.encode(name, "UTF-8")}")
    }

    /** Holds [name] back again, so later tests see the data files' own state. */
    fun withdraw(name: String) {
        control("withdraw?name=${URLEncoder.encode(name, "UTF-8")}")
    }

    private fun control(call: String): JSONObject {
        val connection = URL("https://$HOST/stub-control/$call").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.close()
        val status = connection.responseCode
        val text = (if (status >= 400) connection.errorStream else connection.inputStream).use { String(it.readBytes(), Charsets.UTF_8) }
        check(status == 200) { "Stub-Steuerung $call: HTTP $status $text" }
        return JSONObject(text)
    }

    private fun handleControl(exchange: HttpExchange, query: Map<String, String>) {
        val answer = when (exchange.requestURI.path.removePrefix("/stub-control/")) {
            "expire-tokens" -> synchronized(this) { expiredBefore = System.currentTimeMillis(); JSONObject() }
            "fail-next" -> synchronized(this) {
                failNext = Triple(query.getValue("status").toInt(), query.getValue("retryAfter").toLong(), query.getValue("pathEnd")); JSONObject()
            }
            "publish" -> { data.published += query.getValue("name"); JSONObject() }
            "withdraw" -> { data.published -= query.getValue("name"); JSONObject() }
            "push-wake" -> {
                val secret = synchronized(this) { installations.values.firstOrNull { it.pushToken == query["token"] }?.pushSecret }
                    ?: throw StubError(404, "PUSH_TOKEN_UNKNOWN", "Push-Token nicht registriert", false)
                val wake = linkedMapOf(
                    "type" to "TWWR_SNAPSHOT_WAKE", "schema" to "1", "eventId" to query.getValue("eventId"),
                    "idempotencyKey" to UUID.randomUUID().toString(),
                    "expiresAt" to Instant.now().plusSeconds(600).truncatedTo(ChronoUnit.SECONDS).toString(),
                )
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
                val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(wake.values.joinToString("\n").toByteArray(Charsets.UTF_8)))
                JSONObject(wake as Map<*, *>).put("signature", signature)
            }
            else -> throw StubError(404, "NOT_FOUND", "Unbekannte Steuerung", false)
        }
        send(exchange, 200, answer)
    }

    // ---- Dispatch ----

    private fun handle(exchange: HttpExchange) {
        val requestId = exchange.requestHeaders.getFirst("X-Request-Id")?.takeIf { it.length in 1..160 } ?: UUID.randomUUID().toString()
        exchange.responseHeaders.add("X-Request-Id", requestId)
        try {
            val rawPath = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            if (rawPath.startsWith("/stub-control/")) return handleControl(exchange, query)
            if (!rawPath.startsWith("$BASE/")) throw StubError(404, "NOT_FOUND", "Unbekannter Pfad")
            val path = rawPath.removePrefix(BASE).split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            val text = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            val body = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrElse {
                throw StubError(400, "INVALID_JSON", "Anfrage ist kein JSON-Objekt", false)
            }
            val request = StubRequest(exchange.requestMethod, path, query, exchange, body)
            if (request.header("X-TWWR-Contract-Version")?.trim() != "2.1") {
                throw StubError(400, "CONTRACT_UNSUPPORTED", "Contract-Version fehlt oder wird nicht unterstützt", false)
            }
            injectedFailure(path)?.let { throw it }
            if (path.startsWith("/map/tiles/")) {
                val png = StubTiles.tile(request, installationOf(request).let { inst -> synchronized(this) { inst.tileSessions.toList() } })
                if (png == null) exchange.sendResponseHeaders(204, -1)
                else {
                    exchange.responseHeaders.add("Content-Type", "image/png")
                    exchange.sendResponseHeaders(200, png.size.toLong())
                    exchange.responseBody.use { it.write(png) }
                }
                return
            }
            val (status, envelope) = route(request)
            send(exchange, status, envelope.put("requestId", requestId))
        } catch (e: StubError) {
            e.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
            val error = JSONObject().put("code", e.code).put("message", e.message)
            e.retryable?.let { error.put("retryable", it) }
            send(exchange, e.status, envelope().put("requestId", requestId).put("error", error))
        } catch (e: Exception) {
            send(exchange, 500, envelope().put("requestId", requestId).put("error", JSONObject().put("code", "INTERNAL").put("message", e.toString()).put("retryable", true)))
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun injectedFailure(path: String): StubError? = synchronized(this) {
        val (status, retryAfter, end) = failNext ?: return null
        if (!path.endsWith(end)) return null
        failNext = null
        StubError(status, "SERVICE_UNAVAILABLE", "Dienst vorübergehend nicht verfügbar", true, retryAfter)
    }

    internal fun envelope(): JSONObject = JSONObject()
        .put("contractVersion", data.server.getString("contractVersion"))
        .put("schemaVersion", data.server.getString("schemaVersion"))
        .put("serverTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())

    private fun ok(data: JSONObject, freshness: JSONObject? = null): Pair<Int, JSONObject> =
        200 to envelope().put("data", data).apply { freshness?.let { put("freshness", it) } }

    private fun route(r: StubRequest): Pair<Int, JSONObject> {
        val parts = r.path.trim('/').split('/')
        fun method(vararg allowed: String) {
            if (r.method !in allowed) throw StubError(405, "METHOD_NOT_ALLOWED", "Methode ${r.method} nicht erlaubt", false)
        }
        return when {
            r.path == "/bootstrap" -> { method("GET"); ok(bootstrap(r)) }
            r.path == "/installations" -> { method("POST"); 201 to envelope().put("data", register(r)) }
            parts.size == 3 && parts[0] == "installations" && parts[2] == "token" -> { method("POST"); ok(rotate(r, parts[1])) }
            parts.size == 3 && parts[0] == "installations" && parts[2] == "push-token" -> { method("PUT", "DELETE"); ok(pushToken(r, parts[1])) }
            parts.size == 3 && parts[0] == "installations" && parts[2] == "acks" -> { method("POST"); ok(ack(r, parts[1])) }
            parts.size == 3 && parts[0] == "installations" && parts[2] == "rain-feedback" -> { method("POST"); ok(rainFeedback(r, parts[1])) }
            r.path == "/push/receipts" -> { method("POST"); ok(pushReceipt(r)) }
            r.path == "/diagnostics" -> { method("GET"); ok(diagnostics(r)) }
            else -> {
                method("GET")
                val installation = installationOf(r)
                val product = data.product(r, parts) ?: throw StubError(404, "NOT_FOUND", "Unbekannter Pfad ${r.path}", false)
                if (r.path == "/map/catalog") issueTileSessions(installation, product.second)
                ok(product.second, product.first)
            }
        }
    }

    // ---- Bootstrap, installations and tokens ----

    /** Versions, capabilities and the newest release for the asking app version. */
    private fun bootstrap(r: StubRequest): JSONObject {
        val server = data.server
        val releases = server.getJSONArray("releases")
        val newest = (0 until releases.length()).map { releases.getJSONObject(it) }.filter(data::inForce).maxByOrNull { it.getInt("versionCode") }
        val asking = r.header("X-TWWR-App-Version")?.substringAfter('+')?.toIntOrNull() ?: 0
        // A release may raise the minimum version the server still supports.
        val update = JSONObject().put("minimumVersion", newest?.optString("minimumVersion")?.takeIf(String::isNotBlank) ?: server.getString("minimumVersion"))
        if (newest != null) {
            update.put("recommendedVersion", newest.getString("versionName"))
                .put("versionCode", newest.getInt("versionCode"))
                .put("downloadUrl", newest.getString("downloadUrl"))
            if (asking in 1 until newest.getInt("versionCode")) update.put("message", newest.optString("notes"))
        }
        return JSONObject()
            .put("softwareVersion", server.getString("softwareVersion"))
            .put("supportedContractVersions", server.getJSONArray("supportedContractVersions"))
            .put("supportedSchemaVersions", server.getJSONArray("supportedSchemaVersions"))
            .put("capabilities", server.getJSONArray("capabilities"))
            .put("appUpdate", update)
    }

    /** The same idempotency key gives the same installation (with a new token); a new key a new one. */
    private fun register(r: StubRequest): JSONObject {
        val key = r.body?.optString("idempotencyKey").orEmpty()
        if (!isUuid(key) || r.header("Idempotency-Key") != key) {
            throw StubError(400, "INVALID_IDEMPOTENCY_KEY", "Idempotency-Key fehlt oder passt nicht zum Inhalt", false)
        }
        synchronized(this) {
            val installation = byKey.getOrPut(key) {
                Installation("inst-" + UUID.randomUUID().toString().take(12), key).also { installations[it.id] = it }
            }
            return issue(installation)
        }
    }

    private fun rotate(r: StubRequest, id: String): JSONObject {
        val installation = installationOf(r)
        if (installation.id != id) throw StubError(403, "FORBIDDEN", "Token gehört zu einer anderen Installation", false)
        synchronized(this) { return issue(installation) }
    }

    /** A new token; the installation's earlier tokens are revoked. */
    private fun issue(installation: Installation): JSONObject {
        tokens.values.filter { it.installationId == installation.id }.forEach { it.revoked = true }
        val now = System.currentTimeMillis()
        val expiresAt = Instant.ofEpochMilli(now).plus(data.server.getLong("tokenLifetimeDays"), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        val token = secret(32)
        tokens[token] = Token(installation.id, now, expiresAt.toEpochMilli())
        return JSONObject().put("installationId", installation.id).put("installationToken", token).put("expiresAt", expiresAt.toString())
    }

    /** The installation of the request's bearer token; unknown, revoked or expired tokens are 401. */
    private fun installationOf(r: StubRequest): Installation {
        val bearer = r.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: throw StubError(401, "AUTH_REQUIRED", "Installations-Token fehlt", false)
        synchronized(this) {
            val token = tokens[bearer] ?: throw StubError(401, "TOKEN_UNKNOWN", "Token unbekannt", false)
            if (token.revoked) throw StubError(401, "TOKEN_REVOKED", "Token wurde ersetzt", false)
            if (token.expiresAt <= System.currentTimeMillis() || token.issuedAt <= expiredBefore) {
                throw StubError(401, "TOKEN_EXPIRED", "Token abgelaufen", false)
            }
            return installations.getValue(token.installationId)
        }
    }

    private fun owned(r: StubRequest, id: String): Installation = installationOf(r).also {
        if (it.id != id) throw StubError(403, "FORBIDDEN", "Token gehört zu einer anderen Installation", false)
    }

    // ---- Push ----

    /** PUT registers the FCM token and answers a fresh signing secret for it; DELETE unregisters. */
    private fun pushToken(r: StubRequest, id: String): JSONObject {
        val installation = owned(r, id)
        if (r.method == "DELETE") {
            synchronized(this) { installation.pushToken = null; installation.pushSecret = null }
            return JSONObject().put("registered", false)
        }
        val token = r.body?.optString("token").orEmpty()
        if (token.isBlank() || token.length > 4096 || token.any(Char::isWhitespace)) {
            throw StubError(400, "INVALID_PUSH_TOKEN", "Push-Token ungültig", false)
        }
        if (r.body?.optString("environment") != "PRODUCTION") throw StubError(400, "INVALID_PUSH_ENVIRONMENT", "Push-Umgebung unbekannt", false)
        val secret = secret(48)
        synchronized(this) { installation.pushToken = token; installation.pushSecret = secret }
        return JSONObject().put("registered", true).put("signingSecret", secret).put("signingAlgorithm", "HMAC-SHA256")
    }

    private fun pushReceipt(r: StubRequest): JSONObject {
        installationOf(r)
        val body = r.body ?: throw StubError(400, "INVALID_BODY", "Inhalt fehlt", false)
        val key = body.optString("idempotencyKey")
        val eventId = body.optString("eventId")
        val outcome = body.optString("outcome")
        if (!isUuid(key) || r.header("Idempotency-Key") != key || !eventId.matches(Regex("[A-Za-z0-9_.:-]{1,160}")) ||
            outcome !in setOf("RECEIVED_VERIFIED", "RECEIVED_REJECTED")
        ) throw StubError(400, "INVALID_RECEIPT", "Empfangsbestätigung ungültig", false)
        return synchronized(this) {
            receipts.getOrPut("push:$key") {
                JSONObject().put("idempotencyKey", key).put("eventId", eventId).put("outcome", outcome)
                    .put("messageId", body.opt("messageId") ?: JSONObject.NULL).put("accepted", true)
                    .put("receivedAt", Instant.now().toString())
            }
        }
    }

    // ---- ACK and rain feedback ----

    /** The ACK id must be the one the contract derives from owner, event, revision and phase. */
    private fun ack(r: StubRequest, id: String): JSONObject {
        owned(r, id)
        val body = r.body ?: throw StubError(400, "INVALID_BODY", "Inhalt fehlt", false)
        val ackId = body.optString("ackId")
        val eventId = body.optString("eventId")
        val revision = body.optLong("revision", 0L)
        val phase = body.optString("phase")
        if (phase !in setOf("FETCHED", "RECEIVED", "VALIDATED", "MATCHED", "NOTIFIED", "SPOKEN", "FAILED")) {
            throw StubError(400, "INVALID_PHASE", "Unbekannte Phase", false)
        }
        val known = data.latestRevision(eventId) ?: throw StubError(400, "UNKNOWN_EVENT", "Ereignis unbekannt", false)
        if (revision !in 1..known) throw StubError(400, "UNKNOWN_REVISION", "Revision unbekannt", false)
        val seed = "TWWR:ACK_V2:${id.length}:$id${eventId.length}:$eventId:$revision:$phase"
        if (r.header("Idempotency-Key") != ackId || ackId != UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8)).toString()) {
            throw StubError(400, "ACK_ID_MISMATCH", "ACK-ID passt nicht zum Inhalt", false)
        }
        return synchronized(this) {
            receipts.getOrPut("ack:$ackId") {
                JSONObject().put("ackId", ackId).put("accepted", true).put("eventId", eventId).put("revision", revision)
                    .put("phase", phase).put("receivedAt", Instant.now().toString())
            }
        }
    }

    private fun rainFeedback(r: StubRequest, id: String): JSONObject {
        owned(r, id)
        val body = r.body ?: throw StubError(400, "INVALID_BODY", "Inhalt fehlt", false)
        val feedbackId = body.optString("feedbackId")
        val answer = body.optString("answer")
        if (!isUuid(feedbackId) || r.header("Idempotency-Key") != feedbackId) throw StubError(400, "INVALID_FEEDBACK_ID", "Rückmelde-ID ungültig", false)
        if (answer !in setOf("YES", "NO", "UNKNOWN")) throw StubError(400, "INVALID_ANSWER", "Antwort ungültig", false)
        val eventId = body.optString("eventId").takeIf { body.has("eventId") }
        if (eventId != null && data.latestRevision(eventId) == null) throw StubError(400, "UNKNOWN_EVENT", "Ereignis unbekannt", false)
        return synchronized(this) {
            receipts.getOrPut("rain:$feedbackId") {
                JSONObject().put("feedbackId", feedbackId).put("accepted", true).put("qualityState", "UNVERIFIED")
                    .put("usedAsLiveTruth", false).put("eventId", eventId ?: JSONObject.NULL).put("receivedAt", Instant.now().toString())
            }
        }
    }

    // ---- Map tile sessions and diagnostics ----

    /** Each catalog answer carries a new tile session of the asking installation, put into every tile layer. */
    private fun issueTileSessions(installation: Installation, catalog: JSONObject) {
        val now = Instant.now().epochSecond
        val expires = now + data.server.getLong("tileSessionMinutes") * 60
        val session = secret(32)
        synchronized(this) {
            installation.tileSessions.removeAll { it.second < now }
            installation.tileSessions += session to expires
        }
        val layers = catalog.getJSONArray("layers")
        for (i in 0 until layers.length()) {
            val layer = layers.getJSONObject(i)
            if (layer.optString("delivery") == "TILE" && layer.optBoolean("available")) {
                layer.put("tileAuth", JSONObject().put("mode", "HMAC_QUERY").put("algorithm", "HMAC-SHA256").put("sessionToken", session)
                    .put("expiresAtEpoch", expires).put("signatureInput", "tile-v2|{LAYER}|{Z}|{X}|{Y}|{FRAME}|{EXPIRES}"))
            }
        }
    }

    private fun diagnostics(r: StubRequest): JSONObject {
        val installation = installationOf(r)
        return synchronized(this) {
            JSONObject()
                .put("installationKnown", true)
                .put("installationTokenInUrl", false)
                .put("signatureAlgorithm", "HMAC-SHA256")
                .put("catalogRefreshOnExpiredSignature", true)
                .put("registeredPushTokens", if (installation.pushToken != null) 1 else 0)
                .put("activeTileSessions", installation.tileSessions.count { it.second >= Instant.now().epochSecond })
                .put("receipts", receipts.size)
                .put("capabilities", JSONArray(data.server.getJSONArray("capabilities").toString()))
        }
    }

    private fun secret(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    internal fun isUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString().equals(value, true) }.getOrDefault(false)

    internal fun sameText(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
}
