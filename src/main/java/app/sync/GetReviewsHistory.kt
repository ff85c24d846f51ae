/*
 * Plain value holder for three Long fields, where type may be null.
 */
package app.sync

data class GetReviewsHistory(
    val mod: Long,
    val day: Long,
    val type: Long?,
)
