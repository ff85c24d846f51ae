/*
 * Holds a review type and a nullable day, compared by value as a data class.
 */
package app.sync

data class GetLatestReviewByType(val type: Long, val day: Long?)
