/*
 * Function1 whose thirteen public final values are fixed at construction and forwarded, in field
 * order, to bindCardField on each invoke, so one instance binds identical values every time it is
 * called.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for WordListQueries.bindCardField until an SqlPreparedStatement arrives. The
 * WordListQueries instance is passed as an argument.
 */
public final class CardFieldLambda implements Function1 {
    public final WordListQueries wordListQueries;
    public final KnownStatus knownStatus;
    public final String guid;
    public final String mid;
    public final String nid;
    public final String tags;
    public final long mod;
    public final long usn;
    public final long due;
    public final long ivl;
    public final long flags;
    public final long ord;
    public final long ease;

    /**
     * Four Strings (guid, mid, nid, tags) are followed by seven longs (mod through ease), all
     * positional; swapping any two within either run compiles but binds the wrong value.
     */
    public CardFieldLambda(WordListQueries wordListQueries, KnownStatus knownStatus, String guid, String mid, String nid, String tags, long mod, long usn, long due, long ivl, long flags, long ord, long ease) {
        this.wordListQueries = wordListQueries;
        this.knownStatus = knownStatus;
        this.guid = guid;
        this.mid = mid;
        this.nid = nid;
        this.tags = tags;
        this.mod = mod;
        this.usn = usn;
        this.due = due;
        this.ivl = ivl;
        this.flags = flags;
        this.ord = ord;
        this.ease = ease;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Passing anything other than an SqlPreparedStatement throws ClassCastException here
        // before bindCardField runs; the call's result is returned as is.
        return WordListQueries.bindCardField(this.wordListQueries, this.knownStatus, this.guid, this.mid, this.nid, this.tags, this.mod, this.usn, this.due, this.ivl, this.flags, this.ord, this.ease, (SqlPreparedStatement) obj);
    }
}
