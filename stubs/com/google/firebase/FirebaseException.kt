// Stand-in for the Firebase SDK's base exceptions (com.google.firebase:firebase-common), which the
// registry does not serve; thrown by the Firebase Auth and Firestore stand-ins in stubs/.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

/** Thrown when a service refuses further requests for a while. */
class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)

/** A request failed for want of a connection. */
class FirebaseNetworkException(message: String) : FirebaseException(message)
