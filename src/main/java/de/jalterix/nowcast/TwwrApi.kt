package de.jalterix.nowcast

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

/**
 * Client of the TWWR warning server. Every URL is built through QaEndpointPolicy from the
 * configured base; answers are JSON envelopes whose contract and schema versions are checked.
 * Requests other than bootstrap and registration carry the installation token, which is
 * registered, rotated or re-authorized as TokenLifecyclePolicy decides.
 */
class TwwrApi(context: Context, private val stores: LegacyStores) {
    private val base = QaEndpointPolicy.validateConfiguredBase(BuildConfig.TWWR_API_BASE_URL)

    private class Reply(val status: Int, val headers: Map<String, List<String>>, val body: ByteArray)

    companion object {
        // One registration or rotation at a time in the whole process, so parallel requests do
        // not register the installation twice.
        private val authLock = Any()
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 20_000
        // Version code the stored credentials were issued to; another one means the app was updated.
        private const val CREDENTIAL_VERSION_KEY = "v302CredentialVersionCode"
    }

    fun snapshot(location: SavedLocation, leadMinutes: Int): JSONObject =
        get("/warnings/snapshot?lat=${location.lat}&lon=${location.lon}&leadMinutes=$leadMinutes")

    fun event(eventId: String): JSONObject = get("/warnings/events/${enc(eventId)}")
    fun observation(location: SavedLocation): JSONObject = get("/observations/nearest?lat=${location.lat}&lon=${location.lon}")
    fun forecast(location: SavedLocation): JSONObject = get("/forecast/hourly?lat=${location.lat}&lon=${location.lon}")
    fun mapCatalog(): JSONObject = get("/map/catalog")
    fun systemStatus(): JSONObject = get("/system/status")
    fun sources(): JSONObject = get("/sources")
    fun tracks(): JSONObject = get("/tracks")
    fun track(id: String): JSONObject = get("/tracks/${enc(id)}")
    fun locations(query: String): JSONObject = get("/locations?q=${enc(query.trim())}&limit=20")
    fun diagnostics(): JSONObject = get("/diagnostics")

    /** Unauthenticated; saves the server's capabilities, which gate the outbound writes. */
    fun bootstrap(): JSONObject {
        val envelope = envelope(exchange("GET", "/bootstrap", null, null, null))
        val data = envelope.optJSONObject("data") ?: JSONObject()
        val list = data.optJSONArray("capabilities")
        if (list != null) {
            stores.saveServerCapabilities((0 until list.length()).mapNotNull { list.optString(it).trim().takeIf(String::isNotBlank) }.toSet())
        }
        return envelope
    }

    /**
     * Fills the layer's tile template and signs it with the layer's tile session. An absent tile
     * (204 or 404) is null.
     */
    fun mapTile(layer: MapLayerView, z: Int, x: Int, y: Int): ByteArray? {
        val template = layer.tileTemplate ?: throw TwwrApiException("Kartenebene ohne Kachelvorlage", errorCode = "TILE_TEMPLATE_MISSING", retryable = false)
        val frame = layer.frameObservedAt.orEmpty()
        val filled = template.replace("{layer}", enc(layer.id)).replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
            .replace("{frame}", enc(frame))
        // Templates are given either as a path below the API base or as an absolute URL on it.
        var path = if (filled.startsWith(base)) filled.removePrefix(base) else filled
        val auth = layer.tileAuth
        if (auth != null) {
            val signature = MapTileSigning.sign(auth.sessionToken, layer.id, z, x, y, frame, auth.expiresAtEpoch)
            path += (if ('?' in path) "&" else "?") +
                (if ("{frame}" in template) "" else "frame=${enc(frame)}&") + "expires=${auth.expiresAtEpoch}&sig=$signature"
        }
        val reply = authorized("GET", path, null, null, "image/png")
        if (reply.status == 204 || reply.status == 404) return null
        return reply.body
    }

    /** Registers the FCM token (answer: registered, signingSecret, signingAlgorithm); null unregisters it. */
    fun registerPushToken(token: String?): JSONObject {
        val path = { creds: LegacyStores.Credentials -> "/installations/${enc(creds.id)}/push-token" }
        return if (token == null) {
            data(authorizedFor("DELETE", path, null, null))
        } else {
            val body = JSONObject()
                .put("token", token)
                .put("platform", "ANDROID")
                .put("environment", BuildConfig.TWWR_PUSH_ENVIRONMENT)
                .put("mode", BuildConfig.TWWR_PUSH_MODE)
            data(authorizedFor("PUT", path, body, null))
        }
    }

    fun postPushReceipt(idempotencyKey: String, eventId: String, messageId: String?, outcome: String): JSONObject {
        val body = JSONObject()
            .put("idempotencyKey", idempotencyKey)
            .put("eventId", eventId)
            .put("outcome", outcome)
        messageId?.let { body.put("messageId", it) }
        return data(authorized("POST", "/push/receipts", body, idempotencyKey))
    }

    /** [owner] is the installation the ACK was recorded for; the answer is the receipt. */
    fun postAck(body: JSONObject, owner: String): JSONObject {
        requireCapability("ACK_V2")
        return data(authorized("POST", "/installations/${enc(owner)}/acks", body, body.optString("ackId")))
    }

    fun postRainFeedback(body: JSONObject, id: String, owner: String): JSONObject {
        requireCapability("RAIN_FEEDBACK_V1")
        return data(authorized("POST", "/installations/${enc(owner)}/rain-feedback", body, id))
    }

    private fun requireCapability(name: String) {
        if (!stores.supports(name)) {
            throw TwwrApiException("Server hat $name nicht freigegeben", errorCode = "CAPABILITY_UNAVAILABLE", retryable = true)
        }
    }

    private fun get(path: String): JSONObject = envelope(authorized("GET", path, null, null))

    private fun data(reply: Reply): JSONObject = envelope(reply).optJSONObject("data")
        ?: throw TwwrApiException("Serverantwort ohne Daten", reply.status, errorCode = "INVALID_RESPONSE", retryable = false)

    private fun authorized(method: String, path: String, body: JSONObject?, idempotencyKey: String?, accept: String = "application/json"): Reply =
        authorizedFor(method, { path }, body, idempotencyKey, accept)

    /**
     * Sends with the current installation token. A refused token (401) marks the credentials of
     * the generation that sent it, so the next authorization re-registers; the request is then
     * sent once more with the new token.
     */
    private fun authorizedFor(
        method: String, path: (LegacyStores.Credentials) -> String, body: JSONObject?, idempotencyKey: String?,
        accept: String = "application/json",
    ): Reply {
        var attempt = 0
        while (true) {
            val creds = credentialsForRequest()
            try {
                return exchange(method, path(creds), body, idempotencyKey, creds, accept)
            } catch (e: TwwrApiException) {
                if (e.httpStatus != 401) throw e
                stores.setCredentialState("REAUTHORIZE_REQUIRED", creds.generation)
                if (++attempt > 1) throw e
            }
        }
    }

    private fun credentialsForRequest(): LegacyStores.Credentials = synchronized(authLock) {
        val creds = stores.credentials()
        val now = System.currentTimeMillis()
        val issuedTo = stores.integer(CREDENTIAL_VERSION_KEY, 0)
        val action = TokenLifecyclePolicy.decide(
            now, creds.token.isNotBlank(), creds.id.isNotBlank(), creds.expiresAt, creds.rotateAt,
            creds.state != "READY", issuedTo > 0 && issuedTo != BuildConfig.VERSION_CODE,
        )
        when (action) {
            TokenLifecyclePolicy.Action.USE -> creds
            TokenLifecyclePolicy.Action.REGISTER, TokenLifecyclePolicy.Action.REAUTHORIZE -> register(creds)
            TokenLifecyclePolicy.Action.ROTATE -> try {
                rotate(creds)
            } catch (e: TwwrApiException) {
                when {
                    e.httpStatus == 401 -> register(creds)
                    // A token that is still valid stays in use; the rotation is retried later.
                    creds.expiresAt > now -> {
                        stores.setCredentialState("READY", creds.generation, pending = true)
                        creds
                    }
                    else -> throw e
                }
            }
        }
    }

    /**
     * Registers with the installation's idempotency key: the server answers the same installation
     * for the same key (with a new token), and a new one after beginNewInstallation.
     */
    private fun register(creds: LegacyStores.Credentials): LegacyStores.Credentials {
        val bootstrap = bootstrap()
        if (ContractCompatibility.supportedVersionsFromBootstrap(bootstrap).none(ContractCompatibility::isSupported)) {
            throw TwwrApiException("Server unterstützt den Contract ${ContractCompatibility.CURRENT} nicht", 200, errorCode = "CONTRACT_UNSUPPORTED", retryable = false)
        }
        if (SchemaCompatibility.firstSupported(ApiSchema.supportedVersionsFromBootstrap(bootstrap)) == null) {
            throw TwwrApiException("Server unterstützt das Schema ${SchemaCompatibility.CURRENT} nicht", 200, errorCode = "SCHEMA_UNSUPPORTED", retryable = false)
        }
        val key = stores.idempotencyKey()
        val body = JSONObject()
            .put("idempotencyKey", key)
            .put("platform", "ANDROID")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
        if (creds.id.isNotBlank()) body.put("installationId", creds.id)
        return saveIssued(data(exchange("POST", "/installations", body, key, null)), creds)
    }

    private fun rotate(creds: LegacyStores.Credentials): LegacyStores.Credentials =
        saveIssued(data(exchange("POST", "/installations/${enc(creds.id)}/token", JSONObject(), null, creds)), creds)

    private fun saveIssued(data: JSONObject, creds: LegacyStores.Credentials): LegacyStores.Credentials {
        try {
            stores.saveCredentials(data.getString("installationId"), data.getString("installationToken"), data.getString("expiresAt"), creds.generation)
        } catch (e: Exception) {
            throw TwwrApiException("Serveranbindung konnte nicht gespeichert werden", 200, e, "INVALID_CREDENTIALS", retryable = true)
        }
        stores.setInt(CREDENTIAL_VERSION_KEY, BuildConfig.VERSION_CODE)
        return stores.credentials()
    }

    /**
     * Checks contract and schema of a JSON answer: the contract must be declared and supported, a
     * declared schema must be supported (as for the update check).
     */
    private fun envelope(reply: Reply): JSONObject {
        val json = parse(reply) ?: throw TwwrApiException("Serverantwort ist kein gültiges JSON", reply.status, errorCode = "INVALID_RESPONSE", retryable = false)
        if (!ContractCompatibility.isSupported(ContractCompatibility.declaredVersion(json))) {
            throw TwwrApiException("Serverantwort verwendet einen nicht unterstützten Contract", reply.status, errorCode = "CONTRACT_UNSUPPORTED", retryable = false)
        }
        if (ApiSchema.declaredVersion(json)?.let(SchemaCompatibility::isSupported) == false) {
            throw TwwrApiException("Serverantwort verwendet ein nicht unterstütztes Schema", reply.status, errorCode = "SCHEMA_UNSUPPORTED", retryable = false)
        }
        return json
    }

    private fun parse(reply: Reply): JSONObject? = runCatching { JSONObject(String(reply.body, Charsets.UTF_8)) }.getOrNull()

    /**
     * One HTTPS exchange. Stores the last status, API error code and request id; an answer
     * outside 2xx becomes a TwwrApiException, and a write whose answer was lost is marked
     * ambiguous.
     */
    private fun exchange(
        method: String, path: String, body: JSONObject?, idempotencyKey: String?,
        creds: LegacyStores.Credentials?, accept: String = "application/json",
    ): Reply {
        val uri = QaEndpointPolicy.resolve(base, path)
        val requestId = UUID.randomUUID().toString()
        val generation = creds?.generation ?: -1L
        val installation = creds?.id.orEmpty()
        var sent = false
        val reply = try {
            val connection = uri.toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", accept)
                connection.setRequestProperty("User-Agent", "WetterWarnung/${BuildConfig.VERSION_NAME} (Android)")
                connection.setRequestProperty("X-Request-Id", requestId)
                connection.setRequestProperty("X-TWWR-Contract-Version", BuildConfig.TWWR_CONTRACT_VERSION)
                connection.setRequestProperty("X-TWWR-Schema-Version", BuildConfig.TWWR_SCHEMA_VERSION)
                connection.setRequestProperty("X-TWWR-App-Version", "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}")
                if (creds != null) connection.setRequestProperty("Authorization", "Bearer ${creds.token}")
                if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey)
                if (body != null) {
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                    sent = true
                }
                val status = connection.responseCode
                val stream: InputStream? = if (status >= 400) connection.errorStream else connection.inputStream
                Reply(status, connection.headerFields, stream?.use { readLimited(it) } ?: ByteArray(0))
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            record(0, "TRANSPORT_ERROR", requestId)
            val write = method != "GET"
            throw TwwrApiException(
                if (sent) "Antwort des Servers ging verloren" else "Server nicht erreichbar",
                cause = e, ambiguousWrite = write && sent, authGeneration = generation, authInstallationId = installation,
            )
        }
        val json = if (header(reply, "Content-Type")?.startsWith("application/json") == true) parse(reply) else null
        val error = json?.optJSONObject("error")
        val errorCode = error?.optString("code")?.takeIf(String::isNotBlank)
            ?: if (reply.status in 200..299) "" else "HTTP_${reply.status}"
        record(reply.status, errorCode, header(reply, "X-Request-Id") ?: json?.optString("requestId")?.takeIf(String::isNotBlank) ?: requestId)
        if (reply.status in 200..299) return reply
        throw TwwrApiException(
            "Server antwortet mit HTTP ${reply.status} ($errorCode)",
            httpStatus = reply.status,
            errorCode = errorCode,
            retryable = error?.opt("retryable") as? Boolean,
            retryAfterSeconds = retryAfter(header(reply, "Retry-After")),
            authGeneration = generation,
            authInstallationId = installation,
        )
    }

    private fun record(status: Int, errorCode: String, requestId: String) {
        stores.setInt("v302LastHttpStatus", status)
        stores.setString("v302LastApiErrorCode", errorCode)
        stores.setString("v302LastRequestId", requestId.take(160))
    }

    // The status line comes with a null key, which equals(…, ignoreCase) takes as no match.
    private fun header(reply: Reply, name: String): String? =
        reply.headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** Retry-After as seconds or as an HTTP date; anything else is 0. */
    private fun retryAfter(value: String?): Long {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return 0L
        raw.toLongOrNull()?.let { return it.coerceAtLeast(0L) }
        return runCatching {
            (ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - System.currentTimeMillis())
                .coerceAtLeast(0L) / 1000L
        }.getOrDefault(0L)
    }

    /** Reads at most 8 MiB; a longer answer is a transport error. */
    private fun readLimited(input: InputStream): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (out.size() + read > 8 * 1024 * 1024) throw IOException("Serverantwort zu groß")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
