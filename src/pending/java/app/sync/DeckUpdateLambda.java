/*
 * Function1 that keeps sixteen deck-update values and, on each invoke, passes them in field order
 * with the supplied SqlPreparedStatement to CollectionQueries.bindDeckUpdate.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for CollectionQueries.bindDeckUpdate until an SqlPreparedStatement is supplied. Both
 * deckId and parent are boxed and may be null.
 */
public final class DeckUpdateLambda implements Function1 {
    public final Long deckId;
    public final long mod;
    public final long usn;
    public final long newLimit;
    public final long revLimit;
    public final long flags;
    public final String name;
    public final String description;
    public final String config;
    public final String extra;
    public final long mtime;
    /**
     * A null Long passed to the constructor's primitive long parameters, such as mtime or depth,
     * throws NullPointerException on unboxing, while parent itself keeps null.
     */
    public final Long parent;
    public final long depth;
    public final long collapsed;
    public final long today;
    public final long lastReview;

    /**
     * Five longs lead (mod, usn, newLimit, revLimit, flags), then come four Strings, then mtime,
     * parent and four more longs. Swapping same-typed neighbours compiles but binds the wrong
     * value.
     */
    public DeckUpdateLambda(Long deckId, long mod, long usn, long newLimit, long revLimit, long flags, String name, String description, String config, String extra, long mtime, Long parent, long depth, long collapsed, long today, long lastReview) {
        this.deckId = deckId;
        this.mod = mod;
        this.usn = usn;
        this.newLimit = newLimit;
        this.revLimit = revLimit;
        this.flags = flags;
        this.name = name;
        this.description = description;
        this.config = config;
        this.extra = extra;
        this.mtime = mtime;
        this.parent = parent;
        this.depth = depth;
        this.collapsed = collapsed;
        this.today = today;
        this.lastReview = lastReview;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // An argument of the wrong type throws ClassCastException at the cast; otherwise the
        // result of bindDeckUpdate is returned unchanged.
        return CollectionQueries.bindDeckUpdate(this.deckId, this.mod, this.usn, this.newLimit, this.revLimit, this.flags, this.name, this.description, this.config, this.extra, this.mtime, this.parent, this.depth, this.collapsed, this.today, this.lastReview, (SqlPreparedStatement) obj);
    }
}
