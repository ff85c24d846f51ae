// Stand-in for Firestore's exception type (com.google.firebase:firebase-firestore, not served).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, UNAVAILABLE, PERMISSION_DENIED, UNAUTHENTICATED }
}
