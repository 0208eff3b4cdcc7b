package de.jalterix.nowcast

/** Eine Legenden-Zeile: nutzersichtbare Bezeichnung [label] und zugehörige Farbe [color]. */
data class LegendEntry(val label: String, val color: String)
