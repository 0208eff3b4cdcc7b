/*
 * Shows a slippy web-map of weather tiles centred on the user's location, with layer toggles,
 * pinch and button zoom, panning, frame animation for precipitation, and a canvas overlay of
 * storm-cell tracks and the location radius. NativeWeatherMap converts the location into
 * Web-Mercator tile coordinates, then works out which tiles cover the viewport. Each Tile loads
 * its bitmap off the main thread and reports success back into a shared state map. That map drives
 * the "missing tiles" retry row and the per-layer load counts. lonToTileX and latToTileY are the
 * projection used for both tile placement and overlay positions.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared button and legend contents are kept as top-level lambdas so every recomposition passes
 * the same instance to FilledTonalButton and TextButton.
 */
internal val zoomInLabel: @Composable RowScope.() -> Unit = { Text("+") }
internal val zoomOutLabel: @Composable RowScope.() -> Unit = { Text("−") }
internal val warnLocationLabel: @Composable RowScope.() -> Unit = { Text("Warnort") }
internal val reloadLabel: @Composable RowScope.() -> Unit = { Text("Erneut laden") }
/**
 * Legend card body for projected cell tracks: three intensity rings, a direction arrow, and minute
 * labels spread evenly under the arrow's four tick marks.
 */
internal val trackLegendContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Radar-Vorhersage / Zellzugbahnen", color = Color.White, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TrackIntensityKey("mäßig", Color(0xFFFF9800))
            TrackIntensityKey("stark", Color(0xFFFF3344))
            TrackIntensityKey("extrem", Color(0xFFCE32EE))
        }
        Text("Zugrichtung >>>", color = Color.White, style = MaterialTheme.typography.labelMedium)
        // Direction arrow with tick marks at each fifth of its length
        Canvas(Modifier.fillMaxWidth().height(24.dp)) {
            val color = Color(0xFFFF9800)
            val start = Offset(8.dp.toPx(), size.height / 2f)
            val end = Offset(size.width - 18.dp.toPx(), size.height / 2f)
            drawLine(color, start, end, 2.dp.toPx(), cap = StrokeCap.Round)
            for (i in 1..4) {
                val x = start.x + (end.x - start.x) * i / 5f
                drawLine(color, Offset(x, start.y - 4.dp.toPx()), Offset(x, start.y + 4.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
            }
            // The arrowhead tip sits 3dp from the right edge; its two barbs run back to the
            // shaft's end, 15dp further left, and 5dp above and below the centre line.
            val headX = size.width - 3.dp.toPx()
            drawLine(color, Offset(headX, start.y), Offset(end.x, start.y - 5.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(color, Offset(headX, start.y), Offset(end.x, start.y + 5.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // These four labels are laid out with SpaceEvenly rather than measured against the
            // tick positions, so they line up with the ticks only approximately.
            listOf("10", "20", "30", "40 min").forEach { Text(it, color = Color.White, style = MaterialTheme.typography.labelSmall) }
        }
        Text("Die Karte zeigt keine Warnfläche; die serverseitige Momentaufnahme bleibt maßgeblich.", color = Color(0xFFD2D7DE), style = MaterialTheme.typography.labelSmall)
    }
}


/**
 * Side length of one map tile in dp; each tile is drawn at this size and converted to pixels for
 * all world-coordinate maths.
 */
private const val TILE_DP = 256f

/**
 * Two kinds of zoom work together here: the integer tile zoom (kept between 4 and 11) and a
 * continuous gesture scale. The gesture scale only decides when to step the tile zoom; it is never
 * applied to the drawing.
 */
@Composable
fun NativeWeatherMap(state: AppUiState, model: MainViewModel) {
    // The base map is used only when the server marks it available and delivered as tiles;
    // otherwise base is null and a notice is drawn instead.
    val base = state.mapLayers.firstOrNull { it.id == "BASE_MAP" && it.available && it.delivery == "TILE" }
    val precipitation = state.mapLayers.firstOrNull { it.id == "PRECIPITATION" }
    // When the layer has no frame list, it falls back to its single frameObservedAt. If that is
    // also null, frames is empty and the slider, animation and frame substitution are all skipped.
    val frames = precipitation?.frames.orEmpty().ifEmpty { listOfNotNull(precipitation?.frameObservedAt) }
    // Starts on the last entry of frames, and resets to it whenever the frame list changes; for an
    // empty list the index is 0 but is never used to index.
    val frameIndex = remember(frames) { mutableIntStateOf((frames.size - 1).coerceAtLeast(0)) }
    val playing = remember { mutableStateOf(false) }
    // Only zoom survives recreation through rememberSaveable; the pan offsets reset to zero
    // whenever the location's latitude or longitude changes, re-centring the map.
    var zoom by rememberSaveable { mutableIntStateOf(7) }
    var panX by remember(state.location.lat, state.location.lon) { mutableFloatStateOf(0f) }
    var panY by remember(state.location.lat, state.location.lon) { mutableFloatStateOf(0f) }
    var zoomScale by remember { mutableFloatStateOf(1f) }
    var retry by remember { mutableIntStateOf(0) }
    // Records per-tile load success keyed by layer, frame, zoom and tile position. The map is
    // recreated empty whenever zoom, frame, retry count or the layer list change, so counts
    // reflect only the current view.
    val tileStates = remember(zoom, frameIndex.intValue, retry, state.mapLayers) { mutableStateMapOf<String, Boolean>() }
    // Sorting puts CLOUD_LIGHTNING first, so it is emitted before the other overlays and drawn
    // beneath them. sortedBy is stable, so the other layers keep the server order.
    val visibleLayers = state.mapLayers
        .filter { it.available && it.delivery == "TILE" && it.id in state.settings.enabledLayers }
        .sortedBy { if (it.id == "CLOUD_LIGHTNING") 0 else 1 }
        .map { layer ->
            if (layer.id == "PRECIPITATION" && frames.isNotEmpty()) {
                layer.copy(frameObservedAt = frames[frameIndex.intValue])
            } else {
                layer
            }
        }

    // Restarts whenever play state, frames or reduce-motion change. It waits 5 seconds before the
    // first step, then advances every 5 seconds, wrapping with modulo: with 5 frames, index 4 goes
    // to 0.
    LaunchedEffect(playing.value, frames, state.settings.reduceMotion) {
        if (!playing.value || frames.size <= 1 || state.settings.reduceMotion) return@LaunchedEffect
        delay(5_000L)
        while (true) {
            frameIndex.intValue = (frameIndex.intValue + 1) % frames.size
            delay(5_000L)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The four chips are a fixed list of layer ids. A chip is disabled unless the server
            // lists that layer as available. Clicking writes the inverted setting to the store and
            // then calls model.changed() so the new state is picked up.
            items(4) { index ->
                val layerId = listOf("PRECIPITATION", "STORM_TRACKING", "CLOUD_LIGHTNING", "DOPPLER")[index]
                val layer = state.mapLayers.firstOrNull { it.id == layerId }
                val selected = layerId in state.settings.enabledLayers
                FilterChip(
                    selected = selected,
                    onClick = {
                        model.stores.setBool("v3Layer_$layerId", layerId !in state.settings.enabledLayers)
                        model.changed()
                    },
                    label = { Text(UserPresentation.layer(layerId)) },
                    enabled = layer?.available == true,
                )
            }
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(440.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF10243A))
                .pointerInput(zoom) {
                    // Pan is added straight into pixel offsets. Pinch factors multiply into
                    // zoomScale until it passes 1.45 (zoom in) or drops below 0.70 (zoom out);
                    // then the tile zoom steps by one and zoomScale resets to 1.
                    detectTransformGestures { _, pan, gestureZoom, _ ->
                        panX += pan.x
                        panY += pan.y
                        zoomScale *= gestureZoom
                        if (zoomScale > 1.45f && zoom < 11) {
                            zoom += 1
                            // One zoom level doubles the world size in pixels, so the pan offset
                            // is doubled to keep the same geographic spot under the screen centre;
                            // zooming out halves it.
                            panX *= 2f
                            panY *= 2f
                            zoomScale = 1f
                        }
                        if (zoomScale < 0.70f && zoom > 4) {
                            zoom -= 1
                            panX /= 2f
                            panY /= 2f
                            zoomScale = 1f
                        }
                    }
                },
        ) {
            // Everything below is in pixels: tile is TILE_DP converted with the current density,
            // and worldPx is the full map width at this zoom. Example: zoom 7 at density 1 gives
            // 128 tiles and 32768 px.
            val tile = with(LocalDensity.current) { TILE_DP.dp.toPx() }
            val w = constraints.maxWidth.toFloat()
            val h = constraints.maxHeight.toFloat()
            val tilesPerWorld = 1 shl zoom
            val worldPx = tilesPerWorld * tile
            // viewportLeft is the world-pixel x of the viewport's left edge. Panning right (panX > 0)
            // moves the viewport left, so the map content follows the finger.
            val viewportLeft = lonToTileX(state.location.lon, zoom) * tile - w / 2f - panX
            val viewportTop = latToTileY(state.location.lat, zoom) * tile - h / 2f - panY
            // Tile columns cover the viewport's left and right edges and may be negative or past
            // the world width; they are wrapped later. Rows are clamped to 0..tilesPerWorld-1
            // because the map does not repeat vertically.
            val minX = floor(viewportLeft / tile).toInt()
            val maxX = ceil((viewportLeft + w) / tile).toInt()
            val minY = floor(viewportTop / tile).toInt().coerceAtLeast(0)
            val maxY = ceil((viewportTop + h) / tile).toInt().coerceAtMost(tilesPerWorld - 1)
            (listOfNotNull(base) + visibleLayers).forEach { layer ->
                for (x in minX..maxX) for (y in minY..maxY) {
                    // Wraps any column into 0..tilesPerWorld-1, including negatives. Example with
                    // 128 tiles: x = -1 gives (-1 + 128) % 128 = 127. The unwrapped x is still
                    // used for the on-screen offset, so the map repeats horizontally.
                    val wrappedX = ((x % tilesPerWorld) + tilesPerWorld) % tilesPerWorld
                    // This status key omits retry and tile-auth expiry, unlike the key inside
                    // Tile. A reload overwrites the same entry; the map itself is recreated on
                    // retry anyway.
                    val key = "${layer.id}|${layer.frameObservedAt}|$zoom|$wrappedX|$y"
                    Tile(
                        model,
                        layer,
                        zoom,
                        wrappedX,
                        y,
                        retry,
                        if (layer.id == "BASE_MAP") 1f else state.settings.overlayOpacity,
                        Modifier
                            .offset { IntOffset((x * tile - viewportLeft).roundToInt(), (y * tile - viewportTop).roundToInt()) }
                            .size(TILE_DP.dp),
                    ) {
                        // Caps the status map at 256 keys. Once full, only keys already present
                        // are updated, so new tiles past the cap are not counted.
                        if (tileStates.size < 256 || tileStates.containsKey(key)) tileStates[key] = it
                    }
                }
            }
            // Projects a geographic point to canvas pixels. The horizontal position is shifted by
            // whole world widths until it lies within half a world of the viewport centre, so
            // points near the antimeridian draw on the copy nearest the view.
            fun position(point: GeoPoint): Offset {
                var px = lonToTileX(point.lon, zoom) * tile - viewportLeft
                while (px - w / 2f > worldPx / 2f) px -= worldPx
                while (px - w / 2f < -worldPx / 2f) px += worldPx
                val py = (latToTileY(point.lat, zoom) * tile - viewportTop).toFloat()
                return Offset(px.toFloat(), py)
            }
            Canvas(Modifier.fillMaxSize()) {
                // Tracks are drawn only if the user enabled the layer and the server reports it
                // available; each track must also be flagged visibleOnMap.
                if (
                    "STORM_TRACKING" in state.settings.enabledLayers &&
                    state.mapLayers.any { it.id == "STORM_TRACKING" && it.available }
                ) state.tracks.filter { it.visibleOnMap }.forEach { track ->
                    val color = Color(
                        TrackIntensityPresentation.argb(
                            track.intensity,
                            track.intensityColor,
                            track.intensityValue,
                        )
                    )
                    // Falls back to the last point of the track's first path when no current
                    // centroid is given; with neither, nothing is drawn for that track.
                    val centroid = track.currentCentroid ?: track.paths.firstOrNull()?.lastOrNull()
                    if (centroid != null) {
                        val currentPosition = position(centroid)
                        // The projected route runs from the current position through each
                        // projection point in order, and is drawn only for tracks flagged
                        // reliableProjection.
                        if (track.reliableProjection && track.projections.isNotEmpty()) {
                            val marks = track.projections.map { it to position(it.point) }
                            val route = Path().apply {
                                moveTo(currentPosition.x, currentPosition.y)
                                marks.forEach { (_, point) -> lineTo(point.x, point.y) }
                            }
                            // Each stroke is drawn twice: a wider translucent dark line first,
                            // then the intensity colour at half the width on top, giving an
                            // outline that stays visible on any background.
                            drawPath(route, Color(0x99071423), style = Stroke(3.5f.dp.toPx(), cap = StrokeCap.Round))
                            drawPath(route, color, style = Stroke(1.75f.dp.toPx(), cap = StrokeCap.Round))
                            // Each projection mark gets a cross tick perpendicular to the local
                            // direction, taken from the previous point (or the current position)
                            // to the next point (or itself for the last). The tick is 4dp each
                            // side of the mark.
                            marks.forEachIndexed { index, (_, point) ->
                                val previous = if (index == 0) currentPosition else marks[index - 1].second
                                val next = marks.getOrNull(index + 1)?.second ?: point
                                val directionX = next.x - previous.x
                                val directionY = next.y - previous.y
                                val length = sqrt(directionX * directionX + directionY * directionY)
                                // Skips marks whose neighbours are within 1 pixel of each other,
                                // which avoids dividing by a near-zero length when normalising the
                                // direction.
                                if (length > 1f) {
                                    // Rotating the unit direction by 90 degrees gives the normal:
                                    // (dx, dy) becomes (-dy, dx).
                                    val normalX = -directionY / length * 4.0f.dp.toPx()
                                    val normalY = directionX / length * 4.0f.dp.toPx()
                                    val start = Offset(point.x - normalX, point.y - normalY)
                                    val end = Offset(point.x + normalX, point.y + normalY)
                                    drawLine(Color(0x99071423), start, end, 3.5f.dp.toPx(), cap = StrokeCap.Round)
                                    drawLine(color, start, end, 1.75f.dp.toPx(), cap = StrokeCap.Round)
                                }
                            }
                            // The arrowhead direction comes from the last segment, from the
                            // second-last mark or from the current position when there is a single
                            // mark.
                            val endpoint = marks.last().second
                            val previous = marks.dropLast(1).lastOrNull()?.second ?: currentPosition
                            val directionX = endpoint.x - previous.x
                            val directionY = endpoint.y - previous.y
                            val length = sqrt(directionX * directionX + directionY * directionY)
                            if (length > 1f) {
                                val unitX = directionX / length
                                val unitY = directionY / length
                                val barb = 10f.dp.toPx()
                                val spread = 4.5f.dp.toPx()
                                // The barb base lies 10dp back from the endpoint along the route;
                                // the two barb ends spread 4.5dp to either side along the normal.
                                val baseX = endpoint.x - unitX * barb
                                val baseY = endpoint.y - unitY * barb
                                val barbLeft = Offset(baseX - unitY * spread, baseY + unitX * spread)
                                val barbRight = Offset(baseX + unitY * spread, baseY - unitX * spread)
                                drawLine(Color(0x99071423), endpoint, barbLeft, 3.5f.dp.toPx(), cap = StrokeCap.Round)
                                drawLine(Color(0x99071423), endpoint, barbRight, 3.5f.dp.toPx(), cap = StrokeCap.Round)
                                drawLine(color, endpoint, barbLeft, 1.75f.dp.toPx(), cap = StrokeCap.Round)
                                drawLine(color, endpoint, barbRight, 1.75f.dp.toPx(), cap = StrokeCap.Round)
                            }
                        }
                        // The ring around the current cell position is drawn for every visible
                        // track with a centroid, whether or not it has projections.
                        drawCircle(Color(0x99071423), 11.0f.dp.toPx(), currentPosition, style = Stroke(4.0f.dp.toPx()))
                        drawCircle(color, 11.0f.dp.toPx(), currentPosition, style = Stroke(2.0f.dp.toPx()))
                    }
                }
                // The location marker uses the same projection as tiles; with zero pan it lands at
                // the canvas centre.
                val center = position(GeoPoint(state.location.lon, state.location.lat))
                if (state.locationConfirmed) {
                    // Web-Mercator scale: the equatorial circumference in metres times
                    // cos(latitude), divided by the world width in pixels. Cosine is floored at
                    // 0.01 to keep the divisor non-zero near the poles. Example: latitude 0,
                    // worldPx 32768 gives about 1223 m per pixel.
                    val metersPerPx = cos(Math.toRadians(state.location.lat)).coerceAtLeast(0.01) *
                        40075016.686 / worldPx
                    // Converts the radius in km to pixels; with 1223 m per pixel, 20 km gives
                    // about 16.4 px.
                    val radius = (state.location.radiusKm * 1000 / metersPerPx).toFloat()
                    drawCircle(Color(0x8866C9F0), radius, center, style = Stroke(1f.dp.toPx()))
                    drawCircle(Color(0xFFE84F5F), 9f.dp.toPx(), center)
                    drawCircle(Color.White, 3f.dp.toPx(), center)
                }
            }
            // Overlays still load and draw without a base map; only this notice is added on top.
            if (base == null) {
                Text(
                    "Grundkarte derzeit nicht verfügbar",
                    Modifier.align(Alignment.Center).background(Color(0xDD071423)).padding(12.dp),
                    Color.White,
                )
            }
            Column(Modifier.align(Alignment.TopEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The buttons use the same 4..11 zoom range and the same pan doubling and halving
                // as the pinch gesture; they leave zoomScale unchanged.
                FilledTonalButton({ if (zoom < 11) { zoom += 1; panX *= 2f; panY *= 2f } }, enabled = zoom < 11, content = zoomInLabel)
                FilledTonalButton({ if (zoom > 4) { zoom -= 1; panX /= 2f; panY /= 2f } }, enabled = zoom > 4, content = zoomOutLabel)
                // Zeroing both pan offsets re-centres the viewport on the location.
                FilledTonalButton({ panX = 0f; panY = 0f }) { Text("Ort") }
            }
            Text(
                "Zoom $zoom",
                Modifier.align(Alignment.BottomStart).background(Color(0xDD071423)).padding(8.dp),
                Color.White,
                fontSize = 11.sp,
            )
        }
        if ("STORM_TRACKING" in state.settings.enabledLayers) StormTrackingLegend()
        // Shows the reload row when at least one recorded tile failed. Incrementing retry changes
        // each Tile's key and clears tileStates, so every visible tile loads again.
        if (tileStates.values.any { !it }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Einige Kartenkacheln fehlen.", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton({ retry += 1 }, content = reloadLabel)
            }
        }
        // getOrNull keeps this safe for an empty frame list, passing null to the formatter.
        Text("Radarzeit: ${UserPresentation.time(frames.getOrNull(frameIndex.intValue))}", style = MaterialTheme.typography.bodySmall)
        state.mapLayers.filter { it.id in state.settings.enabledLayers && it.available && it.delivery == "TILE" }.forEach { layer ->
            val relevant = tileStates.filterKeys {
                it.startsWith("${layer.id}|")
            }.values
            val status = if (relevant.isEmpty()) {
                "Kacheln werden angefordert"
            } else {
                "${relevant.count { it }} von ${relevant.size} Kacheln geladen"
            }
            Text("${UserPresentation.layer(layer.id)}: $status", style = MaterialTheme.typography.labelSmall)
        }
        // Cloud and lightning times are listed separately because the layer carries two
        // observation times.
        state.mapLayers.firstOrNull { it.id == "CLOUD_LIGHTNING" && it.id in state.settings.enabledLayers }?.let { layer ->
            Text(
                "Wolken: ${UserPresentation.time(layer.cloudObservedAt)} · Blitze: ${UserPresentation.time(layer.lightningObservedAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Blitzaktivitätsflächen (LI-AFA), keine genauen Bodeneinschlagspunkte. Wolken und Blitze können unterschiedlich alt sein.",
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(
            "Kreis: ${state.location.radiusKm} km Kartenradius · keine eigene Warnfläche",
            style = MaterialTheme.typography.bodySmall,
        )
        // Controls appear only when there are at least two frames. Dragging the slider stops
        // playback so the timer does not override the chosen frame.
        if (frames.size > 1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ playing.value = !playing.value }, enabled = !state.settings.reduceMotion) {
                    Text(if (playing.value) "Pause" else "Abspielen")
                }
                Slider(
                    frameIndex.intValue.toFloat(),
                    { playing.value = false; frameIndex.intValue = it.roundToInt() },
                    Modifier.weight(1f),
                    valueRange = 0f..(frames.size - 1).toFloat(),
                    steps = (frames.size - 2).coerceAtLeast(0),
                )
            }
        } else {
            Text("Der Server liefert derzeit keine Bildfolge zur Animation.", style = MaterialTheme.typography.bodySmall)
        }
        // Legend entries from all visible overlays are joined in the same order the layers are
        // drawn.
        val legend = visibleLayers.flatMap { it.legend }
        if (legend.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(legend.size) { index ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Colour strings the platform parser rejects fall back to gray instead of
                        // throwing.
                        val color = runCatching { Color(android.graphics.Color.parseColor(legend[index].color)) }.getOrDefault(Color.Gray)
                        Box(Modifier.size(12.dp).background(color))
                        Text(" ${legend[index].label}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        } else {
            Text("Keine quantitative Farblegende vom Server geliefert.", style = MaterialTheme.typography.bodySmall)
        }
        if ("STORM_TRACKING" in state.settings.enabledLayers) {
            Text(
                "Zellzugbahnen: ein transparenter Ring je Zelle, Farbe nach serverseitiger Intensität",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Zugrichtung: serverseitige Linie mit Querstrichen für 10/20/30/40 Minuten und Richtungspfeil. Die Zeitwerte stehen ausschließlich in der Legende, damit die Karte lesbar bleibt. Projektionen erscheinen nur für RELIABLE/HIGH-Tracks und besitzen keine Warnrechte.",
                style = MaterialTheme.typography.labelSmall,
            )
            // Also true when there are no tracks at all, since all on an empty list is true.
            if (state.tracks.all { it.paths.isEmpty() && it.areas.isEmpty() }) {
                Text("Derzeit keine darstellbaren Zellgeometrien geliefert.", style = MaterialTheme.typography.bodySmall)
            }
            // Maps the server's discovery state string to a user message; any unrecognised or
            // missing state falls to the last branch.
            val discoveryText = when (state.trackDiscoveryState) {
                "AVAILABLE" -> "Server-Tracks geladen; Darstellung ohne Warnrechte."
                "EMPTY" -> "Server hat aktuell keine abrufbaren Track-IDs geliefert."
                "DISCOVERY_FAILED" -> "Track-Verzeichnis konnte nicht geladen werden."
                "DETAILS_PARTIAL" -> "Nicht alle Track-Details konnten geladen werden."
                "STALE" -> "Der Server liefert derzeit keine aktuelle Zellhistorie; veraltete Tracks werden nicht eingezeichnet."
                "SPATIALLY_FILTERED" -> "Räumlich relevante Auswahl: Warnreferenzen zuerst, danach die nächstgelegenen Server-Tracks."
                "PARTIAL_LIMIT" -> "Begrenzte Auswahl: bis zu 24 Tracks. Weitere Tracks sind nicht dargestellt."
                "NO_GEOMETRY" -> "Tracks vorhanden, aber ohne unterstützte Zeichengeometrie."
                else -> "Track-Verzeichnis noch nicht bestätigt."
            }
            Text(discoveryText, style = MaterialTheme.typography.bodySmall)
            // Lists every track, including those not drawn on the map; the id is cut to 24
            // characters and the intensity part is added only when a value exists.
            state.tracks.forEach { track ->
                Text(
                    "Zelle ${track.id.take(24)} · ${UserPresentation.wind(track.speedKmh, state.settings)} · ${UserPresentation.state(track.trend)}${track.intensityValue?.let { " · Intensität ${UserPresentation.value(it, "")}" }.orEmpty()}\nDatenzeit: ${UserPresentation.time(track.observedAt)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Credits come from the base map, the visible overlays and the enabled, available storm
        // layer. Layers without attribution are skipped, and distinct drops repeated credit and
        // link pairs.
        SourceLinks((listOfNotNull(base) + visibleLayers + state.mapLayers.filter {
            it.id == "STORM_TRACKING" && it.id in state.settings.enabledLayers && it.available
        }).mapNotNull { layer -> layer.attribution?.let { SourceCredit(it, layer.attributionUrl) } }.distinct())
        (state.mapLayers.filter { !it.available }).forEach {
            Text("${UserPresentation.layer(it.id)}: ${UserPresentation.state(it.reason)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Static legend card for track intensity classes and the 10 to 40 minute marks. It is shown only
 * when the storm layer is enabled.
 */
@Composable
private fun StormTrackingLegend() {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF30353C),
        ),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Zugbahn-Legende", fontWeight = FontWeight.Bold)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each entry holds an intensity code passed to the label formatter, the text
                // inside the ring, and the ring colour. The row scrolls horizontally when five
                // 54dp rings do not fit.
                listOf(
                    Triple("ws", "15", Color(0xFFEC4899)),
                    Triple("h", "30", Color(0xFFDC2626)),
                    Triple("m", "45", Color(0xFFD97706)),
                    Triple("l", "60", Color(0xFF059669)),
                    Triple("unknown", "–", Color(0xFF6B7280)),
                ).forEach { (intensity, label, color) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        TrackIntensityKey(label, color)
                        Text(
                            UserPresentation.trackIntensity(intensity),
                            modifier = Modifier.width(70.dp),
                            fontSize = 9.sp,
                            maxLines = 2,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Four equal-width columns, one per projection minute mark.
                listOf(10, 20, 30, 40).forEach { minutes ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("${minutes}″", color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text("in $minutes min", fontSize = 10.sp)
                    }
                }
            }
            Text(
                "Die Zugbahn wird nur aus den aktuellen Server-Zellen gezeichnet. Projektionen sind keine Warnungen oder gesetzlichen Gebiete und These sind nur sichtbar, wenn der Server seine ML-Geometrie eigenständig als belastbar klassifiziert.",
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Draws a 54dp circle outlined in the given colour, with the label centred inside.
 */
@Composable
private fun TrackIntensityKey(label: String, color: Color) {
    Box(
        Modifier
            .size(54.dp)
            .border(3.dp, color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 10.sp)
    }
}

/**
 * Loads one tile bitmap and draws it with the given alpha. It reports success or failure once per
 * load through onResult and draws nothing until the bitmap arrives or when loading returns null.
 */
@Composable
private fun Tile(model: MainViewModel, layer: MapLayerView, z: Int, x: Int, y: Int, retry: Int, alpha: Float, modifier: Modifier, onResult: (Boolean) -> Unit) {
    // The key covers layer, frame, auth expiry, tile coordinates and retry count. A change in any
    // of them restarts produceState, so a refreshed auth or a reload fetches the tile again.
    val key = "${layer.id}|${layer.frameObservedAt}|${layer.tileAuth?.expiresAtEpoch}|$z|$x|$y|$retry"
    // Starts as null; loading runs on the IO dispatcher, so blocking I/O in the loader stays off
    // the main thread.
    val image by produceState<ImageBitmap?>(null, key) {
        value = withContext(Dispatchers.IO) { TileImageLoader(model, layer, z, x, y).load() }
        // A null result counts as a failed tile and drives the reload row in the caller.
        onResult(value != null)
    }
    image?.let { Image(it, null, modifier, contentScale = ContentScale.FillBounds, alpha = alpha) }
}

/**
 * Longitude to fractional tile column: the range -180..180 maps linearly onto 0..2^z. Example:
 * longitude 0 at zoom 1 gives 1.0, the middle of a two-tile world.
 */
fun lonToTileX(lon: Double, z: Int) = (lon + 180.0) / 360.0 * (1 shl z)
/**
 * Latitude to fractional tile row using the Mercator formula. Row 0 is the northern edge, so the
 * value grows southward.
 */
fun latToTileY(lat: Double, z: Int): Double {
    // Clamps to the square Web-Mercator latitude limit so tan never reaches infinity at the poles.
    val latRad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
    // asinh(tan(lat)) is the Mercator y. Dividing by PI maps it to -1..1, and it is then flipped
    // and scaled to 0..2^z. Example: latitude 0 at zoom 7 gives 64, the middle row.
    return (1.0 - asinh(tan(latRad)) / PI) / 2.0 * (1 shl z)
}
