package database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Where a parser database file lies, and how to open it. */
class DatabaseConfig(val name: String, val path: String, val version: Int, val readOnly: Boolean)

/** Opens parser databases on the platform's SQLite. */
object Databases {
    fun open(config: DatabaseConfig): DatabaseConnection {
        val flags = if (config.readOnly) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.OPEN_READWRITE
        return DatabaseConnection(SQLiteDatabase.openDatabase(config.path, null, flags))
    }
}

class DatabaseConnection(private val db: SQLiteDatabase) {
    fun query(sql: String, args: Array<String>): ResultSet = ResultSet(db.rawQuery(sql, args))

    fun close() = db.close()
}

/** The rows of one query, read forwards. */
class ResultSet(private val cursor: Cursor) {
    fun next(): Boolean = cursor.moveToNext()

    fun getString(index: Int): String? = cursor.getString(index)

    /** Calls [action] with the index of each remaining row, the cursor standing on that row. */
    fun forEachRow(action: (Int) -> Unit) {
        while (cursor.moveToNext()) action(cursor.position)
    }

    fun close() = cursor.close()
}
