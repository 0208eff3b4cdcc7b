package de.jalterix.nowcast

import androidx.compose.runtime.Composable

// SKELETON: replaced by the Mehr pages (issue 7).
/**
 * The tab "Mehr": [page] "" lists the pages; otherwise one of "Status", "Standort", "Warntöne",
 * "Einstellungen", "Diagnose", "App-Update", "Kontakt". [onPage] switches the page ("" back to the list).
 */
@Composable
fun MorePages(vm: MainViewModel, state: AppUiState, page: String, onPage: (String) -> Unit) {
}
