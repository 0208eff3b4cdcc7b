/*
 * Orders track candidates by ascending distanceKm; a null distance counts as positive infinity, so
 * those candidates sort last.
 */
package de.jalterix.nowcast

internal class TrackCandidateDistanceComparator : Comparator<TwwrParsers.TrackCandidate> {
    override fun compare(a: TwwrParsers.TrackCandidate, b: TwwrParsers.TrackCandidate): Int = compareValues(
        a.distanceKm ?: Double.POSITIVE_INFINITY,
        b.distanceKm ?: Double.POSITIVE_INFINITY,
    )
}
