/*
 * Abstract base for per-language parsers, holding two database connections: a terms database and,
 * for some languages, a lexeme database. open() must run first, because until then both
 * connections are null and lookupTerms and lexemeQuery return empty lists. Both lookups also
 * return empty lists when the query throws, logging the failure through the logger each subclass
 * supplies. close() releases both connections and then calls DatabaseCopier.cleanUp(). Subclasses
 * implement the suspend parsing methods.
 */
package app.parser

import app.sync.WordToken
import co.touchlab.kermit.Logger
import database.DatabaseConfig
import database.DatabaseConnection
import database.Databases
import database.ResultSet

abstract class DatabaseParser(private val lang: String) {
    private var databaseConnection: DatabaseConnection? = null
    private var lexemeConnection: DatabaseConnection? = null

    abstract val logger: Logger

    fun getLanguage(): String {
        return this.lang
    }

    abstract suspend fun findLexeme(wordID: Int, query: String): List<Any>

    abstract suspend fun parseClauses(queries: List<List<Token2>>): List<String>

    abstract suspend fun parseLemmas(lemmas: List<String>): List<List<Token2>>

    abstract suspend fun parseSentences(query: List<String>): List<List<WordToken>>

    abstract suspend fun parseWords(query: List<String>): List<String>

    /**
     * Returns one entry per matching row, made by splitting the "ind" column on "|". For example,
     * "3|7" becomes ["3", "7"].
     */
    fun lexemeQuery(pos: Int, lemma: String): List<List<String>> {
        if (!listOf("de", "en", "fr", "pt", "es").contains(this.lang)) {
            return emptyList()
        }
        if (this.lexemeConnection == null) {
            return emptyList()
        }
        val strArr = arrayOf(pos.toString(), lemma)
        val cursor: ResultSet
        try {
            val databaseConnection = this.lexemeConnection
            cursor = databaseConnection!!.query("SELECT ind FROM lexemes WHERE pos = ? AND lemma = ?", strArr)
        } catch (th: Throwable) {
            logger.e(th) { "Failed to query lexeme database. Something is probably wrong with the sqlite file" }
            return emptyList()
        }
        val lexemes = ArrayList<List<String>>()
        while (cursor.next()) {
            // A null column discards the whole result instead of skipping the row, and the cursor
            // is closed before returning.
            val string = cursor.getString(0) ?: run { cursor.close(); return emptyList() }
            lexemes.add(string.split("|"))
        }
        cursor.close()
        return lexemes
    }

    /**
     * The result lines up with the input, duplicates included. For example, ["a", "b", "a"]
     * queries two distinct words but returns three lists, and the first and third are the same
     * list object.
     */
    fun lookupTerms(words: List<String>): List<List<Term>> {
        val databaseConnection = this.databaseConnection
        if (databaseConnection == null) {
            logger.w { "getTermsMany called without an initialized database connection. Returning empty list." }
            return emptyList()
        }
        val distinctWords = words.distinct()
        if (distinctWords.isEmpty()) {
            return emptyList()
        }
        // There is one placeholder per distinct word, so the words are bound as parameters rather
        // than spliced into the SQL text.
        val sql = "SELECT * FROM terms WHERE word IN (" + distinctWords.joinToString(",") { "?" } + ")"
        val array = distinctWords.toTypedArray()
        val cursor: ResultSet
        try {
            cursor = databaseConnection.query(sql, array)
        } catch (th: Throwable) {
            logger.e(th) { "Failed to query parser database. Something is probably wrong with the sqlite file" }
            return emptyList()
        }
        // Seeding every requested word gives words without rows an empty list, and collectTermRow
        // adds only rows whose word is already a key.
        val termsByWord = LinkedHashMap<String, MutableList<Term>>()
        for (item in words) {
            termsByWord[item] = ArrayList()
        }
        cursor.forEachRow { collectTermRow(cursor, termsByWord, it) }
        cursor.close()
        return words.map { termsByWord[it] ?: ArrayList() }
    }

    /**
     * Each connection closes in its own try block, so a failure on the first still lets the second
     * close. A failed close leaves its field non-null, and cleanUp runs either way.
     */
    open suspend fun close() {
        try {
            databaseConnection?.close()
            databaseConnection = null
        } catch (th: Throwable) {
            logger.e(th) { "Failed to close databaseConnection" }
        }
        try {
            lexemeConnection?.close()
            lexemeConnection = null
        } catch (th2: Throwable) {
            logger.e(th2) { "Failed to close lexemeConnection" }
        }
        DatabaseCopier.cleanUp()
    }

    open suspend fun open() {
        logger.i { "Initializing Parser for $lang" }
        val str = "$lang.sqlite"
        // Any exception from DatabaseCopier or Databases.open propagates to the caller and is not
        // logged here.
        databaseConnection = Databases.open(DatabaseConfig(str, DatabaseCopier.openDatabase(str), 1, true))
        // Lexeme databases exist only for some languages
        if (listOf("en", "es", "fr", "pt").contains(lang)) {
            val str2 = "$lang.db"
            lexemeConnection = Databases.open(DatabaseConfig(str2, DatabaseCopier.openDatabase(str2), 1, true))
        }
    }

    companion object {
        /**
         * Column 0 is the word and columns 1 to 7 fill the Term. Any null column throws through
         * !!.
         */
        private fun collectTermRow(cursor: ResultSet, map: MutableMap<String, MutableList<Term>>, rowIndex: Int) {
            val word = cursor.getString(0)!!
            val term = Term(cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7)!!)
            map[word]?.add(term)
        }
    }
}
