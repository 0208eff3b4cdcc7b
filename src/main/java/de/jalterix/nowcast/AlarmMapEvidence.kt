/*
 * Captures map snapshots for a warning event. enqueue reads the saved location and the map layer
 * catalog on the calling thread, then hands the work to a single background worker. That worker
 * fetches the event's track if it has one, renders four layer images into the given folder and
 * writes a JSON summary of every capture beside them. Decoded tiles are shared between the four
 * renders through one cache and are recycled once all renders finish. If the queue is full or the
 * summary cannot be opened for writing, only a status string is stored.
 */
package de.jalterix.nowcast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

object AlarmMapEvidence {
    /**
     * One worker thread with room for two waiting captures; a further request is rejected and
     * handled by the catch at the end of enqueue.
     */
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(2))

    fun enqueue(context: Context, folder: File, event: WarningSummary) {
        val stores = LegacyStores(context)
        val location = stores.location()
        val catalogPayload = stores.product("mapCatalog")
        // A missing catalog payload yields an empty list, so every render then reports its layer
        // as unavailable.
        val layers = catalogPayload?.let(TwwrParsers::mapCatalog).orEmpty()
        try {
            executor.execute {
                val appContext = context.applicationContext
                val api = TwwrApi(appContext, stores)
                val evidence = JSONObject().put("capturedAt", Instant.now().toString())
                val cache = mutableMapOf<String, Bitmap?>()
                try {
                    // A failing track fetch or parse leaves the track null, so storm tracking is
                    // drawn without geometry instead of aborting the whole capture.
                    val track = event.trackId?.let { id -> runCatching { TwwrParsers.track(api.track(id), id) }.getOrNull() }
                    listOf(
                        "PRECIPITATION" to "01-niederschlag.png",
                        "STORM_TRACKING" to "02-storm-tracking.png",
                        "CLOUD_LIGHTNING" to "03-wolken-blitze.png",
                        "DOPPLER" to "04-doppler.png",
                    ).forEach { (id, fileName) ->
                        evidence.put(id, render(api, layers, id, location, track, File(folder, fileName), cache))
                    }
                    // This is set even when layers had missing tiles or no overlay; the per-layer
                    // entries carry those details.
                    evidence.put("state", "CAPTURE_ATTEMPTED")
                } catch (error: Exception) {
                    // Layers rendered before the exception keep their entries, and the reason
                    // records only the exception's class name.
                    evidence.put("state", "FAILED").put("reason", error.javaClass.simpleName)
                } finally {
                    // Recycling waits until all four renders are done because cached tiles, such
                    // as base map tiles, are reused between them.
                    cache.values.filterNotNull().forEach(Bitmap::recycle)
                }
                val target = File(folder, "map-evidence.json")
                // AtomicFile writes to a side file and replaces map-evidence.json only on
                // finishWrite, so a failed write leaves any earlier file in place.
                val file = AtomicFile(target)
                val output = try {
                    file.startWrite()
                } catch (error: Exception) {
                    // A folder that can't be created or written records the outcome in the stores.
                    stores.setString("v302ArchiveStatus", "Kartenbelege nicht speicherbar; Alarmmetadaten bleiben erhalten.")
                    return@execute
                }
                try {
                    output.write(evidence.toString(2).toByteArray())
                    file.finishWrite(output)
                } catch (error: Exception) {
                    file.failWrite(output)
                }
            }
        } catch (error: RejectedExecutionException) {
            stores.setString("v302ArchiveStatus", "Kartenarchiv ausgelastet; Alarmmetadaten gespeichert.")
        }
    }

    // Skips tiles with implausible dimensions and downsamples large ones.
    private fun ByteArray.decodeTile(): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, bounds)
        // If the bounds decode fails, outWidth and outHeight are negative, so unreadable data is
        // skipped here too.
        if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) return null
        val options = BitmapFactory.Options().apply {
            // For example, a 1024x1024 tile decodes at 256x256, a 300x200 tile at 150x100, and a
            // 256x256 tile unchanged.
            inSampleSize = when {
                max(bounds.outWidth, bounds.outHeight) > 512 -> 4
                max(bounds.outWidth, bounds.outHeight) > 256 -> 2
                else -> 1
            }
        }
        return BitmapFactory.decodeByteArray(this, 0, size, options)
    }

    private fun render(
        api: TwwrApi, layers: List<MapLayerView>, id: String, location: SavedLocation,
        tracking: TrackView?, target: File, cache: MutableMap<String, Bitmap?>,
    ): JSONObject {
        val zoom = 7
        val base = layers.firstOrNull { it.id == "BASE_MAP" && it.available && it.delivery == "TILE" }
        val overlay = layers.firstOrNull { it.id == id && it.available }
        val output = Bitmap.createBitmap(768, 840, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.rgb(7, 20, 35))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The tile coordinate times 256 gives a world pixel position at zoom 7, where the world is
        // 128 tiles wide. Subtracting 384 centres the location in the 768-pixel map square.
        val worldX = lonToTileX(location.lon, zoom) * 256.0
        val worldY = latToTileY(location.lat, zoom) * 256.0
        val left = worldX - 384.0
        val top = worldY - 384.0
        var loaded = 0
        var missing = 0
        canvas.save()
        canvas.clipRect(0, 0, 768, 768)
        listOfNotNull(base, overlay?.takeIf { it.delivery == "TILE" }).forEach { layer ->
            for (tx in kotlin.math.floor(left / 256.0).toInt()..kotlin.math.floor((left + 767) / 256.0).toInt()) {
                // Rows are clamped to 0..127 because there are no tiles beyond the poles, while
                // columns wrap instead: -1 becomes 127 and 128 becomes 0.
                for (ty in kotlin.math.floor(top / 256.0).toInt().coerceAtLeast(0)..kotlin.math.floor((top + 767) / 256.0).toInt().coerceAtMost(127)) {
                    val wrappedX = ((tx % 128) + 128) % 128
                    // Including the frame time keeps tiles from different frames of a layer
                    // separate.
                    val key = "${layer.id}|${layer.frameObservedAt}|$wrappedX|$ty"
                    // Failed fetches are cached as null, so a tile is requested only once per
                    // capture but still counts as missing in each render.
                    if (!cache.containsKey(key)) cache[key] = runCatching { api.mapTile(layer, zoom, wrappedX, ty)?.decodeTile() }.getOrNull()
                    val tile = cache[key]
                    if (tile == null) missing++ else {
                        // Overlay tiles are drawn at about 72% opacity over the base map.
                        paint.alpha = if (layer.id == "BASE_MAP") 255 else 184
                        // Tiles are placed by the unwrapped column, so positions stay continuous
                        // across the antimeridian.
                        canvas.drawBitmap(tile, null, RectF((tx * 256 - left).toFloat(), (ty * 256 - top).toFloat(), (tx * 256 + 256 - left).toFloat(), (ty * 256 + 256 - top).toFloat()), paint)
                        loaded++
                    }
                }
            }
        }
        paint.alpha = 255
        paint.color = Color.YELLOW
        paint.strokeWidth = 3f
        paint.style = Paint.Style.STROKE
        if (id == "STORM_TRACKING" && overlay != null && tracking != null) {
            (tracking.paths + tracking.areas).forEach { points ->
                val path = Path()
                points.forEachIndexed { index, point ->
                    val x = (lonToTileX(point.lon, zoom) * 256.0 - left).toFloat()
                    val y = (latToTileY(point.lat, zoom) * 256.0 - top).toFloat()
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, paint)
            }
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.RED
        canvas.drawCircle(384f, 384f, 8f, paint)
        // Restoring removes the clip so that the caption strip below pixel 768 can be drawn.
        canvas.restore()
        paint.color = Color.WHITE
        paint.textSize = 19f
        canvas.drawText("${UserPresentation.layer(id)} · ${UserPresentation.time(overlay?.frameObservedAt)}", 12f, 793f, paint)
        val geometry = id == "STORM_TRACKING" && tracking != null && (tracking.paths.isNotEmpty() || tracking.areas.isNotEmpty())
        // Missing overlays take precedence, then missing track geometry for storm tracking, then
        // tile counts.
        val status = when {
            overlay == null -> "Ebene nicht verfügbar – keine Wetterdarstellung"
            id == "STORM_TRACKING" && !geometry -> "Keine Track-Geometrie geliefert"
            else -> "Geladene Kacheln: $loaded · Fehlend: $missing"
        }
        paint.textSize = 16f
        canvas.drawText(status, 12f, 817f, paint)
        // The file is overwritten. An exception here propagates to enqueue's catch, which marks
        // the whole capture as failed.
        FileOutputStream(target).use { output.compress(Bitmap.CompressFormat.PNG, 100, it) }
        output.recycle()
        return JSONObject()
            .put("frameObservedAt", overlay?.frameObservedAt)
            .put("available", overlay != null)
            .put("loadedTiles", loaded)
            .put("missingTiles", missing)
            .put("vectorGeometryPresent", geometry)
            .put("trackObservedAt", tracking?.observedAt)
            .put("captureAfterNotification", true)
            .put("attribution", overlay?.attribution)
            .put("baseAttribution", base?.attribution)
    }
}
