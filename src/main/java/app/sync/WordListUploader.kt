/*
 * Merges the given data into one Firestore document under users/{userId}/wordList, whose id joins
 * part1 to part4 with tabs, e.g. "a","b","c","d" give "a\tb\tc\td"; merge = true keeps existing
 * fields absent from data.
 */
package app.sync

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope

class WordListUploader(
    private val userId: String,
    private val part1: String,
    private val part2: String,
    private val part3: String,
    private val part4: String,
    private val data: Map<String, Any>
) {
    suspend fun runWithScope(coroutineScope: CoroutineScope) {
        val ref = Firebase.firestore
                .collection("users")
                .document("$userId")
                .collection("wordList")
                .document("$part1\t$part2\t$part3\t$part4")
        ref.set(data, merge = true)
    }
}
