/*
 * Function1 capturing twelve revlog values for CollectionQueries.bindRevlogInsert; invoke appends
 * its SqlPreparedStatement after them, keeping field order.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for CollectionQueries.bindRevlogInsert so that binding waits until an SqlPreparedStatement
 * is supplied.
 */
public final class RevlogInsertLambda implements Function1 {
    public final Long reviewId;
    public final long mod;
    public final long serverMod;
    public final long usn;
    public final long ease;
    public final String name;
    public final String value;
    public final String kind;
    public final String extra;
    public final long flags;
    public final long timeTaken;
    public final double factor;

    /**
     * reviewId is boxed and can hold null. Four longs (mod, serverMod, usn, ease) and four Strings
     * (name, value, kind, extra) sit in runs, so same-typed swaps compile unnoticed.
     */
    public RevlogInsertLambda(Long reviewId, long mod, long serverMod, long usn, long ease, String name, String value, String kind, String extra, long flags, long timeTaken, double factor) {
        this.reviewId = reviewId;
        this.mod = mod;
        this.serverMod = serverMod;
        this.usn = usn;
        this.ease = ease;
        this.name = name;
        this.value = value;
        this.kind = kind;
        this.extra = extra;
        this.flags = flags;
        this.timeTaken = timeTaken;
        this.factor = factor;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Any argument other than an SqlPreparedStatement throws ClassCastException here. The
        // result of bindRevlogInsert is returned unchanged, and the fields stay fixed across
        // calls.
        return CollectionQueries.bindRevlogInsert(this.reviewId, this.mod, this.serverMod, this.usn, this.ease, this.name, this.value, this.kind, this.extra, this.flags, this.timeTaken, this.factor, (SqlPreparedStatement) obj);
    }
}
