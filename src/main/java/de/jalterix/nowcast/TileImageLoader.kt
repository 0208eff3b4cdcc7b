package de.jalterix.nowcast

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max

/**
 * Fetches one map tile through the view model and turns the
 * bytes into an `ImageBitmap`. Any error but cancellation,
 * including a decode failure, returns null.
 */
internal class TileImageLoader(
    private val vm: MainViewModel,
    private val layer: MapLayerView,
    private val z: Int,
    private val x: Int,
    private val y: Int,
) {
    suspend fun load(): ImageBitmap? = try {
        decode(vm.mapTile(layer, z, x, y))
    } catch (e: CancellationException) {
        // A cancelled load is rethrown, not reported as a failed tile.
        throw e
    } catch (e: Throwable) {
        null
    }

    private fun decode(bytes: ByteArray?): ImageBitmap? {
        if (bytes == null) return null
        // Bail early on bad images: anything outside 1..1024 px
        // on either side is treated as a malformed response.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth/outHeight are filled; unreadable bytes leave them
        // at -1 and fail the range check.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        if (w !in 1..1024 || h !in 1..1024) return null
        val sample = BitmapFactory.Options().apply {
            inSampleSize = when {
                // A 1024 px tile is sampled by 4 to 256 px; 300 px by 2 to 150 px.
                max(opts.outWidth, opts.outHeight) > 512 -> 4
                max(opts.outWidth, opts.outHeight) > 256 -> 2
                else -> 1
            }
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sample)?.asImageBitmap()
    }
}
