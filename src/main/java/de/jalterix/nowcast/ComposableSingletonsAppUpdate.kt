/*
 * Defines two RowScope composable lambdas, each emitting one Text with an identical fixed label.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambdaUpdateOpenButton: @Composable RowScope.() -> Unit =  @Composable {
    Text(
        text = "Update \u00F6ffnen",
    )
}

/**
 * Produces the same output as lambdaUpdateOpenButton but is a separate lambda value.
 */
internal val lambdaUpdateOpenTextButton: @Composable RowScope.() -> Unit =  @Composable {
    Text(
        text = "Update \u00F6ffnen",
    )
}
