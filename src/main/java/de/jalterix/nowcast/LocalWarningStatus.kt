package de.jalterix.nowcast

/** Lokal-Status der Map-Entwarnung. Die Unsicherheits-Flags stehen im Zweifel auf `true`.
 *  [reasons] sind die Warn-Texte, eine Zeile je Eintrag. */
data class LocalWarningStatus(
    val incomplete: Boolean,
    /** „Entwarnung erlaubt". */
    val clearAllowed: Boolean,
    val reasons: List<String>,
    val activeIncomplete: Boolean = true,
    val clearUncertain: Boolean = true,
    val uncertainActiveCandidates: Int = 0,
    val uncertainClearCandidates: Int = 0,
)
