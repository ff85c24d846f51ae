package ei

/** A day's review state as stored in reviewHistory.type. */
enum class ReviewStatus(val value: Long) {
    NotStarted(0), Started(1), Completed(2);
}
