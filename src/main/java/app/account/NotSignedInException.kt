package app.account

/** An account operation was asked for while no user is signed in. */
class NotSignedInException : IllegalStateException("Not signed in")
