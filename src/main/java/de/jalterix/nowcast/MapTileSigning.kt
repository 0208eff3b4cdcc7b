package de.jalterix.nowcast

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signature helpers for map tile requests. The signature is an
 * HMAC-SHA256 hex digest of the exact string
 *
 *     "tile-v2|{LAYER}|{Z}|{X}|{Y}|{FRAME}|{EXPIRES}"
 *
 * keyed with the session token.
 *
 * Layer is uppercased before signing.
 */
object MapTileSigning {
    /**
     * Field order and the "tile-v2" prefix must match the server's string byte for byte; any
     * change breaks every signature.
     */
    fun message(
        layer: String, z: Int, x: Int, y: Int, frame: String, expiresAtEpoch: Long,
    ): String = "tile-v2|${layer.uppercase()}|$z|$x|$y|$frame|$expiresAtEpoch"

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(
        sessionToken: String,
        layer: String, z: Int, x: Int, y: Int, frame: String, expiresAtEpoch: Long,
    ): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The token's UTF-8 bytes are the HMAC key as-is; an empty token makes Mac.init throw.
        mac.init(SecretKeySpec(sessionToken.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val msg = message(layer, z, x, y, frame, expiresAtEpoch)
        val raw = mac.doFinal(msg.toByteArray(Charsets.UTF_8))
        // Lower-case hex digest.
        val sb = StringBuilder(raw.size * 2)
        for (b in raw) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits, 64 in all.
            sb.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
