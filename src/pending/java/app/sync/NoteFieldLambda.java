/*
 * Function1 that forwards thirteen stored values to WordListQueries.bindNoteField, in field order,
 * with the SqlPreparedStatement from invoke last. The noteRef WordListQueries instance sits
 * thirteenth, after cardId, so unlike in CardFieldLambda it is not the first argument.
 */
package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds the arguments for WordListQueries.bindNoteField. Binding waits until an SqlPreparedStatement arrives,
 * and noteRef is passed as an ordinary argument.
 */
public final class NoteFieldLambda implements Function1 {
    public final KnownStatus noteFields;
    public final String guid;
    public final String mid;
    public final String mod;
    public final String usn;
    public final long tags;
    public final long sfld;
    public final long csum;
    public final long flags;
    public final long data;
    public final long ord;
    public final long cardId;
    public final WordListQueries noteRef;

    /**
     * The Strings guid, mid, mod and usn come first, then eight longs from tags to cardId, all
     * positional; swapping within either run compiles but binds the wrong value.
     */
    public NoteFieldLambda(KnownStatus noteFields, String guid, String mid, String mod, String usn, long tags, long sfld, long csum, long flags, long data, long ord, long cardId, WordListQueries noteRef) {
        this.noteFields = noteFields;
        this.guid = guid;
        this.mid = mid;
        this.mod = mod;
        this.usn = usn;
        this.tags = tags;
        this.sfld = sfld;
        this.csum = csum;
        this.flags = flags;
        this.data = data;
        this.ord = ord;
        this.cardId = cardId;
        this.noteRef = noteRef;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-SqlPreparedStatement argument throws ClassCastException. The bound fields never
        // change, so repeated calls bind the same values.
        return WordListQueries.bindNoteField(
                noteFields,
                guid,
                mid,
                mod,
                usn,
                tags,
                sfld,
                csum,
                flags,
                data,
                ord,
                cardId,
                noteRef,
                ((SqlPreparedStatement) obj)
        );
    }
}
