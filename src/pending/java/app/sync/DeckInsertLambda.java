/*
 * Function1 whose twelve constructor values are kept unchanged and forwarded to
 * qh.CardDao.bindDeckInsert in field order, with the SqlPreparedStatement from invoke appended
 * last.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for CardDao.bindDeckInsert until an SqlPreparedStatement is supplied. deckId may be
 * null.
 */
public final class DeckInsertLambda implements Function1 {
    public final Long deckId;
    public final long mod;
    public final long usn;
    public final long collapsed;
    public final long browserCollapsed;
    public final double learnToday;
    public final double reviewToday;
    public final long newToday;
    public final long timeToday;
    public final double extendNew;
    public final long extendRev;
    public final long config;

    /**
     * Longs and doubles are mixed in short runs (learnToday, reviewToday and extendNew are
     * double). A long passed into a double slot widens without error, so an argument shifted by
     * one place can still compile.
     */
    public DeckInsertLambda(Long deckId, long mod, long usn, long collapsed, long browserCollapsed, double learnToday, double reviewToday, long newToday, long timeToday, double extendNew, long extendRev, long config) {
        this.deckId = deckId;
        this.mod = mod;
        this.usn = usn;
        this.collapsed = collapsed;
        this.browserCollapsed = browserCollapsed;
        this.learnToday = learnToday;
        this.reviewToday = reviewToday;
        this.newToday = newToday;
        this.timeToday = timeToday;
        this.extendNew = extendNew;
        this.extendRev = extendRev;
        this.config = config;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A wrong argument type fails at the SqlPreparedStatement cast; deckId stays a boxed Long
        // and can be null.
        return qh.CardDao.bindDeckInsert(this.deckId, this.mod, this.usn, this.collapsed, this.browserCollapsed, this.learnToday, this.reviewToday, this.newToday, this.timeToday, this.extendNew, this.extendRev, this.config, (SqlPreparedStatement) obj);
    }
}
