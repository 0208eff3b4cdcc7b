package de.jalterix.nowcast

/**
 * Orders by the primary comparator and falls back to the candidate id on ties.
 */
internal class TrackCandidateTieBreakComparator(
    private val primary: Comparator<TwwrParsers.TrackCandidate>,
) : Comparator<TwwrParsers.TrackCandidate> {
    /**
     * The id only decides when the primary comparator reports a tie, which keeps the order stable
     * between runs.
     */
    override fun compare(a: TwwrParsers.TrackCandidate, b: TwwrParsers.TrackCandidate): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.id, b.id)
}
