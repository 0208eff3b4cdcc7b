package de.jalterix.nowcast

import androidx.compose.runtime.Composable

// SKELETON: replaced by the real screen (issue 6).
@Composable
fun WetterWarnungApp(openRoute: String) {
}
