/*
 * Defines two RowScope composable lambdas that each emit one Text with a fixed label. Neither
 * reads state or parameters, so their output never varies.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambdaRecheckServiceOutlined: @Composable RowScope.() -> Unit =  @Composable {
    Text("Dienststart erneut pr\u00FCfen")
}

internal val lambdaWriteEmailButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("E-Mail / Feedback schreiben")
}
