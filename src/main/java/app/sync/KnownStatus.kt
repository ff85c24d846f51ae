package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How well a word is known. */
@Serializable
@SerialName("io.rendalia.srscore.KnownStatus")
enum class KnownStatus {
    /** No score, or a zero score. */
    UNKNOWN,
    IGNORED,
    LEARNING,
    KNOWN;

    /**
     * Any nonzero score below PASS_THRESHOLD, including negatives, maps to LEARNING, so fromScore
     * never yields IGNORED.
     */
    companion object {
        val PASS_THRESHOLD = 20

        /** Known = score at/above the known threshold; a missing or zero score is UNKNOWN. */
        fun fromScore(score: Double?): KnownStatus =
            if (score == null || score == 0.0) UNKNOWN
            else if (score >= PASS_THRESHOLD) KNOWN else LEARNING
    }
}
