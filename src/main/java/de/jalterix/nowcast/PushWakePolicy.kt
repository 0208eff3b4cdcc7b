/*
 * Checks a push payload in a fixed order and returns a decision with the reason code of the first
 * failing check, or VERIFIED when every check passes. inspect checks the fields and their formats
 * first, then the timing against the caller's nowMillis, then the secret's shape. Only after that
 * does it recompute the HMAC through sign and compare it with the supplied signature. A sender
 * must therefore sign the same five values, in the same order, that sign joins.
 */
package de.jalterix.nowcast

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Verifies the exact signed snapshot-wake payload of a push message. Any
 * unexpected field, out-of-range timing or bad signature rejects the wake.
 */
internal object PushWakePolicy {
    /**
     * These are the only keys allowed; any other key fails at the first check. A missing key is
     * not rejected here but fails a later value check.
     */
    private val fields = setOf(
        "type", "schema", "eventId", "idempotencyKey", "expiresAt", "signature"
    )

    fun inspect(
        data: Map<String, String>,
        sentTime: Long,
        ttlSeconds: Int,
        nowMillis: Long,
        secret: String
    ): PushWakeDecision {
        if (data.any { it.key !in fields }) return PushWakeDecision(false, "UNKNOWN_FIELD")
        if (data["type"] != "TWWR_SNAPSHOT_WAKE") return PushWakeDecision(false, "TYPE")
        if (data["schema"] != "1") return PushWakeDecision(false, "SCHEMA")
        val eventId = data["eventId"].orEmpty()
        // A missing eventId becomes an empty string, which fails because the pattern needs at
        // least one character.
        if (!Regex("[A-Za-z0-9_.:-]{1,160}").matches(eventId)) return PushWakeDecision(false, "EVENT_ID")
        if (!WriteContractPolicy.isUuid(data["idempotencyKey"].orEmpty())) {
            return PushWakeDecision(false, "IDEMPOTENCY_KEY")
        }
        // Instant.parse needs an ISO-8601 instant; a missing or malformed value throws and is
        // turned into EXPIRY.
        val expiresAt = runCatching { Instant.parse(data["expiresAt"]).toEpochMilli() }
            .getOrNull() ?: return PushWakeDecision(false, "EXPIRY")
        // 15 minutes is 900_000 ms, so with nowMillis 1_000_000 only expiresAt from 1_000_000 to
        // 1_900_000 passes.
        if (expiresAt < nowMillis || expiresAt > nowMillis + 15 * 60_000L) {
            return PushWakeDecision(false, "EXPIRY_RANGE")
        }
        if (ttlSeconds !in 1..900) return PushWakeDecision(false, "TTL")
        // sentTime may be up to one minute ahead of nowMillis. With ttlSeconds 300 and sentTime
        // 1_000_000, the message is rejected once nowMillis exceeds 1_300_000.
        if (sentTime <= 0L || sentTime > nowMillis + 60_000L ||
            sentTime + ttlSeconds * 1_000L < nowMillis
        ) return PushWakeDecision(false, "DELIVERY_TIME")
        if (secret.length !in 32..256 || secret.any { it.isWhitespace() }) {
            return PushWakeDecision(false, "SIGNING_SECRET_MISSING")
        }
        val supplied = data["signature"].orEmpty()
        val expected = sign(data, secret)
        // Both sides are compared as the UTF-8 bytes of the Base64 text with
        // MessageDigest.isEqual; a blank signature is rejected outright.
        if (supplied.isBlank() || !MessageDigest.isEqual(
                supplied.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8)
            )
        ) return PushWakeDecision(false, "SIGNATURE_INVALID")
        return PushWakeDecision(true, "VERIFIED")
    }

    fun sign(data: Map<String, String>, secret: String): String {
        // The signature key is left out. An absent field adds an empty line, so the canonical
        // string always has five lines joined by newlines.
        val canonical = listOf("type", "schema", "eventId", "idempotencyKey", "expiresAt")
            .joinToString("\n") { data[it].orEmpty() }
        // This is HMAC-SHA256 keyed with the secret's UTF-8 bytes, encoded as URL-safe Base64
        // without padding, which is 43 characters for the 32-byte digest.
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(canonical.toByteArray(Charsets.UTF_8))
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    }
}
