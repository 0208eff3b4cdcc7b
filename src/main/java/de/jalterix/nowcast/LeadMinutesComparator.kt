/*
 * Orders track projections by ascending leadMinutes, using compareValues for the comparison.
 */
package de.jalterix.nowcast

internal class LeadMinutesComparator : Comparator<TrackProjection> {
    override fun compare(a: TrackProjection, b: TrackProjection): Int = compareValues(a.leadMinutes, b.leadMinutes)
}
