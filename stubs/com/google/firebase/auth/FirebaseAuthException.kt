// Stand-in for Firebase Auth's exception types (com.google.firebase:firebase-auth, not served):
// what the sign-in stand-in in stubs/dev/gitlive/firebase/auth throws, as GitLive's Android build
// does.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** A wrong password or a badly formed e-mail address. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** A password the service refuses as too short. */
class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

/** No account for the e-mail address (or it was deleted). */
class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** The e-mail address is already taken by another account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
