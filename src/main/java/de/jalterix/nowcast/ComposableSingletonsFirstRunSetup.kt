/*
 * Defines nine top-level RowScope composable lambdas, each emitting a single Text with a fixed
 * label and nothing else. Each is a val that is initialized once, so every read returns the same
 * lambda instance. Callers that pass one as row content therefore hand Compose an unchanged object
 * on every recomposition.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambdaBackTextButtonFirst: @Composable RowScope.() -> Unit =  @Composable {
    Text("Zur\u00FCck")
}

/**
 * Renders the same label as lambdaBackTextButtonFirst, yet the two remain distinct values.
 */
internal val lambdaBackTextButtonSecond: @Composable RowScope.() -> Unit =  @Composable {
    Text("Zur\u00FCck")
}

internal val lambdaUseLocationButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("Standort verwenden")
}

internal val lambdaChooseLocationLaterOutlined: @Composable RowScope.() -> Unit =  @Composable {
    Text("Ort sp\u00E4ter manuell w\u00E4hlen")
}

internal val lambdaAllowMonitoringButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("Erlauben und \u00DCberwachung aktivieren")
}

internal val lambdaContinueWithoutBackgroundOutlined: @Composable RowScope.() -> Unit =  @Composable {
    Text("Ohne Hintergrundwarnungen fortfahren")
}

internal val lambdaNextTextButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("Weiter")
}

internal val lambdaStartSetupTextButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("Einrichtung starten")
}

internal val lambdaDoneTextButton: @Composable RowScope.() -> Unit =  @Composable {
    Text("Fertig")
}
