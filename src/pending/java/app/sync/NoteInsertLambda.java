package app.sync;

import app.cash.sqldelight.db.SqlPreparedStatement;
import kotlin.jvm.functions.Function1;

/**
 * Holds twenty arguments for LearningMaterialQueries.bindLearningMaterialArgs. Binding waits until
 * an SqlPreparedStatement arrives. noteId is the only nullable field.
 */
public final class NoteInsertLambda implements Function1 {
    public final Long noteId;
    public final long mod;
    public final long usn;
    public final long guid;
    public final long fields;
    public final String tags;
    public final String sfld;
    public final long flags;
    public final String data;
    public final long ord;
    public final long ivl;
    public final long due;
    public final long reps;
    public final String path;
    public final String title;
    public final long size;
    public final String hash;
    public final long length;
    public final String kind;
    public final long extra;

    public NoteInsertLambda(Long noteId, long mod, long usn, long guid, long fields, String tags, String sfld, long flags, String data, long ord, long ivl, long due, long reps, String path, String title, long size, String hash, long length, String kind, long extra) {
        this.noteId = noteId;
        this.mod = mod;
        this.usn = usn;
        this.guid = guid;
        this.fields = fields;
        this.tags = tags;
        this.sfld = sfld;
        this.flags = flags;
        this.data = data;
        this.ord = ord;
        this.ivl = ivl;
        this.due = due;
        this.reps = reps;
        this.path = path;
        this.title = title;
        this.size = size;
        this.hash = hash;
        this.length = length;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object obj) {
        // Arguments are passed by position. Long runs of long and String parameters mean a swapped
        // pair still compiles but binds the wrong value. A non-SqlPreparedStatement argument throws on the cast.
        return LearningMaterialQueries.bindLearningMaterialArgs(
                noteId,
                mod,
                usn,
                guid,
                fields,
                tags,
                sfld,
                flags,
                data,
                ord,
                ivl,
                due,
                reps,
                path,
                title,
                size,
                hash,
                length,
                kind,
                extra,
                ((SqlPreparedStatement) obj)
        );
    }
}
