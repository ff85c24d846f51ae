/*
 * Function1 holding ten revlog values for CollectionQueries.bindRevlogSet, forwarded in field
 * order with the SqlPreparedStatement passed to invoke. revlogId is a primitive long, so unlike
 * the Long ids in the other binders here it is never null.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

public final class RevlogSetLambda implements Function1 {
    public final long revlogId;
    public final long cid;
    public final double factor;
    public final double time;
    public final long type;
    public final long ease;
    public final long ivl;
    public final long lastIvl;
    public final long usn;
    public final long flags;

    /**
     * factor and time are doubles set between longs; a long passed for either widens without
     * error, so argument shifts can still compile.
     */
    public RevlogSetLambda(long revlogId, long cid, double factor, double time, long type, long ease, long ivl, long lastIvl, long usn, long flags) {
        this.revlogId = revlogId;
        this.cid = cid;
        this.factor = factor;
        this.time = time;
        this.type = type;
        this.ease = ease;
        this.ivl = ivl;
        this.lastIvl = lastIvl;
        this.usn = usn;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return CollectionQueries.bindRevlogSet(this.revlogId, this.cid, this.factor, this.time, this.type, this.ease, this.ivl, this.lastIvl, this.usn, this.flags, (SqlPreparedStatement) obj);
    }
}
