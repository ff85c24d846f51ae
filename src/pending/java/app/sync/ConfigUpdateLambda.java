/*
 * Function1 holding thirteen values for WordHistoryQueries.bindConfigUpdate, which receives them
 * in field order plus the SqlPreparedStatement given to invoke. The WordHistoryQueries instance
 * travels as the dto field, an ordinary argument, not as the receiver of the call.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

public final class ConfigUpdateLambda implements Function1 {
    public final Long id;
    public final String key;
    public final String value;
    public final String mod;
    public final String usn;
    public final long flags;
    public final long timeA;
    public final long timeB;
    public final long timeC;
    public final WordHistoryQueries dto;
    public final KnownStatus dtoB;
    public final KnownStatus dtoC;
    public final Origin dtoD;

    /**
     * id is a boxed Long and can hold null. dtoB and dtoC share the KnownStatus type, and timeA to
     * timeC are three longs, so swaps among them compile unnoticed.
     */
    public ConfigUpdateLambda(Long id, String key, String value, String mod, String usn, long flags, long timeA, long timeB, long timeC, WordHistoryQueries dto, KnownStatus dtoB, KnownStatus dtoC, Origin dtoD) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.mod = mod;
        this.usn = usn;
        this.flags = flags;
        this.timeA = timeA;
        this.timeB = timeB;
        this.timeC = timeC;
        this.dto = dto;
        this.dtoB = dtoB;
        this.dtoC = dtoC;
        this.dtoD = dtoD;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return WordHistoryQueries.bindConfigUpdate(this.id, this.key, this.value, this.mod, this.usn, this.flags, this.timeA, this.timeB, this.timeC, this.dto, this.dtoB, this.dtoC, this.dtoD, (SqlPreparedStatement) obj);
    }
}
