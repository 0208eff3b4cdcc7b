/*
 * Lists data-source credits under a "Quellen" heading. Each credit shows its attribution text, or
 * its name when that is missing. A credit becomes a tappable link only when
 * UserPresentation.safeLink returns a link for its URL; otherwise it is plain text.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

/** Shows each data-source credit; its link opens only when [UserPresentation.safeLink] accepts it. */
@Composable
fun SourceLinks(sources: List<SourceCredit>) {
    // An empty list renders nothing, not even the heading.
    if (sources.isEmpty()) return
    val uriHandler = LocalUriHandler.current
    Column {
        Text("Quellen", style = MaterialTheme.typography.labelMedium)
        sources.forEach { credit ->
            val text = credit.attributionText ?: credit.name
            val link = UserPresentation.safeLink(credit.url)
            if (link == null) {
                Text(text, style = MaterialTheme.typography.bodySmall)
            } else {
                // runCatching drops any exception thrown while opening the link, so a failed open
                // leaves the screen unchanged.
                TextButton({ runCatching { uriHandler.openUri(link) } }) { Text(text, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
