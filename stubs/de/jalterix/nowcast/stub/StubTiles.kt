/*
 * Stand-in (not app code): the map-tile side of the TWWR warning server's replacement
 * (StubServer.kt). It replaces the server's signed tile endpoint
 * /map/tiles/{LAYER}/{z}/{x}/{y}.png?frame=…&expires=…&sig=…: a tile is answered only for an
 * HMAC-SHA256 signature made with a tile session the server issued to the asking installation;
 * the PNG is drawn in code from the layer in stubs/data/layers.json, the tile's coordinates and
 * the frame.
 */
package de.jalterix.nowcast.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.Instant
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import org.json.JSONObject

internal object StubTiles {
    private const val SIZE = 256

    /** The PNG of the asked tile, or null where the layer has no data (answered 204). */
    fun tile(r: StubRequest, sessions: List<Pair<String, Long>>): ByteArray? {
        val parts = r.path.removePrefix("/map/tiles/").split('/')
        val layer = StubServer.data.layers.firstOrNull { it.getString("id") == parts.getOrNull(0) }
            ?.takeIf { it.getBoolean("available") && it.getString("delivery") == "TILE" }
            ?: throw StubError(404, "LAYER_NOT_FOUND", "Kartenebene unbekannt", false)
        val z = parts.getOrNull(1)?.toIntOrNull()
        val x = parts.getOrNull(2)?.toIntOrNull()
        val y = parts.getOrNull(3)?.removeSuffix(".png")?.toIntOrNull()
        if (parts.size != 4 || !parts[3].endsWith(".png") || z == null || x == null || y == null || z !in 0..20 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) {
            throw StubError(400, "INVALID_TILE", "Kachelkoordinaten ungültig", false)
        }
        val frame = r.query["frame"]
        val expires = r.query["expires"]?.toLongOrNull()
        val signature = r.query["sig"]
        if (frame == null || expires == null || signature == null) throw StubError(403, "TILE_SIGNATURE_MISSING", "Kachel ohne Signatur", false)
        val message = "tile-v2|${layer.getString("id").uppercase(Locale.ROOT)}|$z|$x|$y|$frame|$expires"
        val signed = sessions.any { (session, sessionExpires) -> sessionExpires == expires && StubServer.sameText(hmac(session, message), signature) }
        if (!signed) throw StubError(403, "TILE_SIGNATURE_INVALID", "Kachelsignatur ungültig", false)
        if (expires < Instant.now().epochSecond) throw StubError(403, "TILE_SIGNATURE_EXPIRED", "Kachelsignatur abgelaufen", false)
        // A frame must be one the layer offers now or offered during the last hour.
        val now = Instant.now()
        val frames = StubServer.data.frames(layer, now)
        val frameIndex = if (frames.isEmpty()) {
            if (frame.isNotEmpty()) return null
            0
        } else {
            val at = runCatching { Instant.parse(frame) }.getOrNull() ?: return null
            val interval = layer.getLong("frameIntervalMinutes") * 60
            if (at.isAfter(frames.last()) || at.isBefore(frames.first().minusSeconds(3600)) || (frames.last().epochSecond - at.epochSecond) % interval != 0L) return null
            (at.epochSecond / interval).toInt()
        }
        if (z > layer.optInt("maxZoom", 20)) return null
        val coverage = layer.optJSONArray("coverage")
        val west = x * 360.0 / (1 shl z) - 180.0
        val east = (x + 1) * 360.0 / (1 shl z) - 180.0
        val north = latitude(y.toDouble(), z)
        val south = latitude(y + 1.0, z)
        if (coverage != null && (east < coverage.getDouble(0) || west > coverage.getDouble(2) || north < coverage.getDouble(1) || south > coverage.getDouble(3))) return null
        return png(pixels(layer, z, x, y, frameIndex))
    }

    private fun latitude(tileY: Double, z: Int): Double {
        val n = PI * (1 - 2 * tileY / (1 shl z))
        return Math.toDegrees(atan((exp(n) - exp(-n)) / 2))
    }

    /** RGBA pixels: the base map with a one-degree graticule; overlays as a moving field in legend colours. */
    private fun pixels(layer: JSONObject, z: Int, x: Int, y: Int, frameIndex: Int): ByteArray {
        val id = layer.getString("id")
        val colors = layer.optJSONArray("colors")?.let { a -> (0 until a.length()).map { rgb(a.getString(it)) } }.orEmpty()
        val legend = layer.getJSONArray("legend").let { a -> (0 until a.length()).map { rgb(a.getJSONObject(it).getString("color")) } }
        val out = ByteArray(SIZE * SIZE * 4)
        val world = SIZE.toDouble() * (1 shl z)
        val degreePerPixel = 360.0 / world
        for (py in 0 until SIZE) {
            val lat = latitude((y * SIZE + py + 0.5) / SIZE, z)
            for (px in 0 until SIZE) {
                val lon = (x * SIZE + px + 0.5) / world * 360.0 - 180.0
                val i = (py * SIZE + px) * 4
                val (color, alpha) = when (id) {
                    "BASE_MAP" -> {
                        val line = frac(lon) < degreePerPixel || frac(lat) < degreePerPixel
                        (if (line) colors[2] else if (sin(lon * 3.1) * cos(lat * 2.3) > 0.6) colors[1] else colors[0]) to 255
                    }
                    else -> {
                        val t = frameIndex * 0.35
                        val v = 0.5 + 0.5 * sin(lon * 2.2 + t) * cos(lat * 3.4 - t * 0.7)
                        if (v < 0.55 || legend.isEmpty()) 0 to 0
                        else legend[((v - 0.55) / 0.45 * legend.size).toInt().coerceIn(0, legend.size - 1)] to 190
                    }
                }
                out[i] = (color shr 16).toByte(); out[i + 1] = (color shr 8).toByte(); out[i + 2] = color.toByte(); out[i + 3] = alpha.toByte()
            }
        }
        return out
    }

    private fun frac(value: Double) = value - kotlin.math.floor(value)
    private fun rgb(hex: String) = hex.removePrefix("#").toInt(16)

    /** A plain 8-bit RGBA PNG: IHDR, one zlib IDAT with filter 0 rows, IEND. */
    private fun png(rgba: ByteArray): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (row in 0 until SIZE) { z.write(0); z.write(rgba, row * SIZE * 4, SIZE * 4) }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray(Charsets.US_ASCII) + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { h -> DataOutputStream(h).apply { writeInt(SIZE); writeInt(SIZE); write(byteArrayOf(8, 6, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun hmac(key: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
        return mac.doFinal(message.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
