// Stand-in for GitLive's Firestore (dev.gitlive:firebase-firestore; Google's and GitLive's Android
// builds are not served, the JVM build cannot run here): documents kept in memory in this process,
// addressed by their path ("users/<uid>/wordList/<id>"), with set (and merge), get, update and
// delete, and a snapshot flow per document.
package dev.gitlive.firebase.firestore

import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

val Firebase.firestore: FirebaseFirestore get() = FirebaseFirestore.instance

class FirebaseFirestore internal constructor() {
    internal val documents = mutableMapOf<String, MutableStateFlow<Map<String, Any?>?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)
    fun document(documentPath: String) = DocumentReference(this, documentPath)

    internal fun slot(path: String) = synchronized(documents) { documents.getOrPut(path) { MutableStateFlow(null) } }

    companion object {
        internal val instance = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    /** Writes [data]; with [merge] the stored fields that [data] lacks are kept. */
    suspend fun set(data: Map<String, Any?>, merge: Boolean = false) {
        db.slot(path).value = if (merge) (db.slot(path).value ?: emptyMap()) + data else data.toMap()
    }

    /** Changes the given fields of an existing document. */
    suspend fun update(data: Map<String, Any?>) {
        val old = db.slot(path).value
            ?: throw com.google.firebase.firestore.FirebaseFirestoreException(
                "No document to update: $path",
                com.google.firebase.firestore.FirebaseFirestoreException.Code.NOT_FOUND,
            )
        db.slot(path).value = old + data
    }

    suspend fun delete() {
        db.slot(path).value = null
    }

    suspend fun get(): DocumentSnapshot = DocumentSnapshot(id, db.slot(path).value)

    /** The document now and after each change. */
    val snapshots: Flow<DocumentSnapshot> get() = db.slot(path).map { DocumentSnapshot(id, it) }
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    val exists: Boolean get() = fields != null

    fun contains(field: String): Boolean = fields?.containsKey(field) == true

    @Suppress("UNCHECKED_CAST")
    fun <T> get(field: String): T = fields?.get(field) as T

    fun data(): Map<String, Any?> = fields ?: emptyMap()
}
