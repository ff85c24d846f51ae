/*
 * Function1 storing ten review-update values and passing them in field order, with the
 * SqlPreparedStatement supplied to invoke, to qh.CardDao.bindReviewUpdate.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for CardDao.bindReviewUpdate until an SqlPreparedStatement is supplied. reviewId may
 * be null.
 */
public final class ReviewUpdateLambda implements Function1 {
    public final Long reviewId;
    public final long cardId;
    public final long mod;
    public final double stability;
    public final double difficulty;
    public final long ease;
    public final long ivl;
    public final double retrievability;
    public final long usn;
    public final long lapses;

    /**
     * Doubles and longs interleave (stability and difficulty, then ease and ivl, then
     * retrievability). A long argument in a double slot widens silently, so a shift by one place
     * can still compile.
     */
    public ReviewUpdateLambda(Long reviewId, long cardId, long mod, double stability, double difficulty, long ease, long ivl, double retrievability, long usn, long lapses) {
        this.reviewId = reviewId;
        this.cardId = cardId;
        this.mod = mod;
        this.stability = stability;
        this.difficulty = difficulty;
        this.ease = ease;
        this.ivl = ivl;
        this.retrievability = retrievability;
        this.usn = usn;
        this.lapses = lapses;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The cast throws ClassCastException for any other argument type; reviewId is forwarded as
        // a boxed Long.
        return qh.CardDao.bindReviewUpdate(this.reviewId, this.cardId, this.mod, this.stability, this.difficulty, this.ease, this.ivl, this.retrievability, this.usn, this.lapses, (SqlPreparedStatement) obj);
    }
}
