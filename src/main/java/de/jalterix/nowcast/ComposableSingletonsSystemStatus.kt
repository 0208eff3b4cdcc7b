/*
 * Defines two fixed composable text labels with RowScope receivers, so each can be passed directly
 * as row content.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val monitoringWarnTonesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Warnüberwachung und Warntöne")
}

internal val locationTrackingLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Warnort und automatische Nachführung")
}
