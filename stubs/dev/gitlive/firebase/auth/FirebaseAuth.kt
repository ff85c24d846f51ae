// Stand-in for GitLive's Firebase Auth (dev.gitlive:firebase-auth): its JVM build is served but
// cannot run here (see stubs/dev/gitlive/firebase/Firebase.kt). A plain sign-in service in this
// process that keeps its own accounts: register creates one, sign-in checks the password, the
// auth-state flow emits the user and null on sign-out, and the ID token is an unsigned JWT whose
// payload holds the standard claims plus the account's custom claims. Custom claims, e-mail
// verification and the mailbox are set and read only through the calls marked "as the service's
// side" (a test's own calls); nothing grants a subscription on its own.
package dev.gitlive.firebase.auth

import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import dev.gitlive.firebase.Firebase
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.instance

class ActionCodeSettings

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)

class FirebaseAuth internal constructor() {
    internal class Account(val uid: String, val email: String, var password: String) {
        var emailVerified = false
        var displayName: String? = null
        var photoURL: String? = null
        val customClaims = mutableMapOf<String, Any>()
    }

    /** A mail the service would have sent: kind is "verifyEmail" or "resetPassword". */
    data class Mail(val kind: String, val email: String, val code: String)

    private val accounts = mutableMapOf<String, Account>()
    private val signedIn = MutableStateFlow<FirebaseUser?>(null)
    private val sent = mutableListOf<Mail>()

    val currentUser: FirebaseUser? get() = signedIn.value
    val authStateChanged: Flow<FirebaseUser?> get() = signedIn
    val idTokenChanged: Flow<FirebaseUser?> get() = signedIn

    suspend fun createUserWithEmailAndPassword(email: String, password: String): AuthResult {
        requireNotEmpty(email, password)
        if (!EMAIL.matches(email)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        }
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters")
        }
        val account = synchronized(accounts) {
            if (accounts.containsKey(email.lowercase())) {
                throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            }
            Account(UUID.randomUUID().toString().replace("-", "").take(28), email, password)
                .also { accounts[email.lowercase()] = it }
        }
        return AuthResult(signInAs(account))
    }

    suspend fun signInWithEmailAndPassword(email: String, password: String): AuthResult {
        requireNotEmpty(email, password)
        val account = find(email)
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        return AuthResult(signInAs(account))
    }

    suspend fun sendPasswordResetEmail(email: String, actionCodeSettings: ActionCodeSettings? = null) {
        requireNotEmpty(email, "-")
        val account = find(email)
        synchronized(sent) { sent += Mail("resetPassword", account.email, UUID.randomUUID().toString()) }
    }

    /** Sets a new password with the code of a reset mail. */
    suspend fun confirmPasswordReset(code: String, newPassword: String) {
        val mail = synchronized(sent) { sent.firstOrNull { it.kind == "resetPassword" && it.code == code } }
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_ACTION_CODE", "The action code is invalid.")
        find(mail.email).password = newPassword
        synchronized(sent) { sent.remove(mail) }
    }

    suspend fun signOut() {
        signedIn.value = null
    }

    private fun signInAs(account: Account): FirebaseUser = FirebaseUser(account, this).also { signedIn.value = it }

    private fun find(email: String): Account = synchronized(accounts) { accounts[email.lowercase()] }
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")

    private fun requireNotEmpty(email: String, password: String) {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
    }

    internal fun mail(kind: String, account: Account) {
        synchronized(sent) { sent += Mail(kind, account.email, UUID.randomUUID().toString()) }
    }

    // As the service's side: what a test, acting as the backend or the user's mailbox, may do.

    /** The mails sent so far. */
    fun sentMails(): List<Mail> = synchronized(sent) { sent.toList() }

    /** Opens the verification link sent to [email]: marks its account verified. */
    fun applyVerificationMail(email: String) {
        val mail = synchronized(sent) { sent.lastOrNull { it.kind == "verifyEmail" && it.email.equals(email, true) } }
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_ACTION_CODE", "No verification mail was sent to this address.")
        find(mail.email).emailVerified = true
    }

    /** Replaces the custom claims of the account of [email], as the backend's admin access does. */
    fun setCustomUserClaims(email: String, claims: Map<String, Any>) {
        find(email).customClaims.apply { clear(); putAll(claims) }
    }

    companion object {
        internal val instance = FirebaseAuth()
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        internal const val ISSUER = "https://securetoken.local-stand-in"
        internal const val AUDIENCE = "local-stand-in"
    }
}

class FirebaseUser internal constructor(private val account: FirebaseAuth.Account, private val auth: FirebaseAuth) {
    private var token: AuthTokenResult? = null

    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val photoURL: String? get() = account.photoURL
    val isEmailVerified: Boolean get() = account.emailVerified

    suspend fun getIdToken(forceRefresh: Boolean): String? = getIdTokenResult(forceRefresh).token

    /** The token stays the same until it expires (one hour) or a refresh is forced. */
    suspend fun getIdTokenResult(forceRefresh: Boolean): AuthTokenResult {
        val now = System.currentTimeMillis() / 1000
        val cached = token
        if (!forceRefresh && cached != null && (cached.claims["exp"] as Long) > now) return cached
        val claims = linkedMapOf<String, Any>(
            "iss" to FirebaseAuth.ISSUER,
            "aud" to FirebaseAuth.AUDIENCE,
            "auth_time" to now,
            "user_id" to account.uid,
            "sub" to account.uid,
            "iat" to now,
            "exp" to now + 3600,
            "email" to account.email,
            "email_verified" to account.emailVerified,
        )
        claims.putAll(account.customClaims)
        val payload = JsonObject(claims.mapValues { (_, v) ->
            when (v) {
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                null -> JsonNull
                else -> JsonPrimitive(v.toString())
            }
        })
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val jwt = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(payload.toString().toByteArray()) + "."
        return AuthTokenResult(jwt, claims).also { token = it }
    }

    suspend fun sendEmailVerification(actionCodeSettings: ActionCodeSettings? = null) {
        auth.mail("verifyEmail", account)
    }

    suspend fun reload() {}

    suspend fun updateProfile(displayName: String? = this.displayName, photoUrl: String? = this.photoURL) {
        account.displayName = displayName
        account.photoURL = photoUrl
    }
}
