/*
 * Lists the five app screens, each with its German display label.
 */
package de.jalterix.nowcast

enum class Screen(val label: String) { HOME("Warnung"), LIVE("Live"), RADAR("Radar"), FORECAST("Vorhersage"), MORE("Mehr") }
