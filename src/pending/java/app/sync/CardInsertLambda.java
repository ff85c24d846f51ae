/*
 * Function1 whose fifteen public final fields are fixed at construction and handed to
 * CardQueries.bindCardInsert, in field order, on each invoke. The same instance binds identical
 * values if it is invoked again.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for CardQueries.bindCardInsert so that binding waits until an SqlPreparedStatement is
 * supplied. cardId may be null.
 */
public final class CardInsertLambda implements Function1 {
    public final Long cardId;
    public final long mod;
    public final String front;
    public final String back;
    public final String tags;
    public final long due;
    public final long ivl;
    public final long ease;
    public final double factor;
    public final double stability;
    public final double difficulty;
    public final double retrievability;
    public final double elapsedDays;
    public final double scheduledDays;
    public final double reps;

    /**
     * The longs due, ivl and ease are followed by seven doubles from factor to reps. A swap inside
     * either run compiles, and a long given for a double parameter widens silently.
     */
    public CardInsertLambda(Long cardId, long mod, String front, String back, String tags, long due, long ivl, long ease, double factor, double stability, double difficulty, double retrievability, double elapsedDays, double scheduledDays, double reps) {
        this.cardId = cardId;
        this.mod = mod;
        this.front = front;
        this.back = back;
        this.tags = tags;
        this.due = due;
        this.ivl = ivl;
        this.ease = ease;
        this.factor = factor;
        this.stability = stability;
        this.difficulty = difficulty;
        this.retrievability = retrievability;
        this.elapsedDays = elapsedDays;
        this.scheduledDays = scheduledDays;
        this.reps = reps;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A non-SqlPreparedStatement argument throws ClassCastException; cardId is passed on as
        // the boxed Long it was given.
        return CardQueries.bindCardInsert(this.cardId, this.mod, this.front, this.back, this.tags, this.due, this.ivl, this.ease, this.factor, this.stability, this.difficulty, this.retrievability, this.elapsedDays, this.scheduledDays, this.reps, (SqlPreparedStatement) obj);
    }
}
