/*
 * Holds one map layer's display data: availability with an optional reason, tile delivery and
 * auth, attribution, unit, resolution and observation times.
 */
package de.jalterix.nowcast

/**
 * The last four parameters default to an empty list or null, so callers may leave them out.
 */
data class MapLayerView(
    val id: String,
    val available: Boolean,
    val reason: String?,
    val delivery: String,
    val tileTemplate: String?,
    val tileAuth: MapTileAuth?,
    val frameObservedAt: String?,
    val warningRights: Boolean?,
    val attribution: String?,
    val attributionUrl: String?,
    val unit: String?,
    val resolution: String?,
    val warningDecision: Boolean,
    val frames: List<String> = emptyList(),
    val legend: List<LegendEntry> = emptyList(),
    val cloudObservedAt: String? = null,
    val lightningObservedAt: String? = null,
)
