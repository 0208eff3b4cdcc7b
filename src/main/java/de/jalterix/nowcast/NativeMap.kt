package de.jalterix.nowcast

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

internal val zoomInLabel: @Composable RowScope.() -> Unit = { Text("+") }
internal val zoomOutLabel: @Composable RowScope.() -> Unit = { Text("−") }
internal val warnLocationLabel: @Composable RowScope.() -> Unit = { Text("Warnort") }
internal val reloadLabel: @Composable RowScope.() -> Unit = { Text("Erneut laden") }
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
            // Same orange as the "mäßig" key.
            val color = Color(0xFFFF9800)
            val start = Offset(8.dp.toPx(), size.height / 2f)
            // The shaft stops 18dp short of the right edge so the arrowhead fits between end.x and
            // headX.
            val end = Offset(size.width - 18.dp.toPx(), size.height / 2f)
            drawLine(color, start, end, 2.dp.toPx(), cap = StrokeCap.Round)
            for (i in 1..4) {
                // Ticks sit at 1/5 to 4/5 of the shaft, so there are four inner marks and none at
                // either end. On a 200dp-wide canvas the shaft runs from 8dp to 182dp, so ticks
                // fall at about 42.8, 77.6, 112.4 and 147.2dp.
                val x = start.x + (end.x - start.x) * i / 5f
                drawLine(color, Offset(x, start.y - 4.dp.toPx()), Offset(x, start.y + 4.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
            }
            // The tip is 15dp right of end.x, and both barbs run back from it to end.x, 5dp above
            // and below the shaft.
            val headX = size.width - 3.dp.toPx()
            drawLine(color, Offset(headX, start.y), Offset(end.x, start.y - 5.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
            drawLine(color, Offset(headX, start.y), Offset(end.x, start.y + 5.dp.toPx()), 2.dp.toPx(), cap = StrokeCap.Round)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf("10", "20", "30", "40 min").forEach { Text(it, color = Color.White, style = MaterialTheme.typography.labelSmall) }
        }
        Text("Die Karte zeigt keine Warnfläche; die serverseitige Momentaufnahme bleibt maßgeblich.", color = Color(0xFFD2D7DE), style = MaterialTheme.typography.labelSmall)
    }
}
