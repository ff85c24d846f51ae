package app.sync

import app.account.NotSignedInException
import app.accountexpiry.AccountExpiryChecker
import app.accountexpiry.FirebaseExpirationTimeSource
import app.accountexpiry.ServerTimeSync
import co.touchlab.kermit.Logger
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseUser
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.firestore
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The signed-in account and the session built on it. It follows Firebase Auth's auth state
 * (AuthStateHandler): a signed-in user gets the user's database, the dictionary, the sync
 * listeners and the media download; sign-out tears them down. It answers for the user (fields,
 * ID token and its claims, subscription, referrals in the user's Firestore document) and signs in,
 * registers, resets the password and signs out.
 */
class AccountManager(instance: ComponentScope, private val platformContext: PlatformContext) : BaseRepository(instance) {
    val logger = Logger(CoreScope.loggerConfig(), "Core - AccountManager")

    /** Auth states are handled one at a time under this lock. */
    val mutex = Mutex()

    /** False while an auth state is being handled, true once it is done. */
    var signedIn = false

    /** Becomes true once the first auth state has been handled. */
    val loading = MutableStateFlow(false)

    val adOffersState = MutableStateFlow(false)

    /** The context the user's listener scope is made from. */
    val context: CoroutineContext get() = coroutineContext
    val exceptionHandler: CoroutineExceptionHandler = UserScopeExceptionHandler(CoroutineExceptionHandler, this)

    /** Lives from sign-in to sign-out; the user's listeners run in it. */
    var userListenerScope: CoroutineScope? = null

    /** Set at each sign-in to the sign-in time in epoch milliseconds. */
    var wordStatusOriginId: String? = null

    val syncer: Syncer get() = getInstance().syncer
    val db: CoreDatabase get() = getCoreDatabase()
    val dictionary get() = getQuataLioManager()

    /** Messages to the page go out as events of the RPC dispatcher. */
    val syncService: AccountManager get() = this
    val json: Json get() = getRpcDispatcher().json

    private val auth get() = Firebase.auth
    private val mediaDownloader by lazy { MediaDownloader(platformContext, db, getDeconjugationCache()) }
    private val expiryChecker by lazy {
        AccountExpiryChecker(ServerTimeSync(this, getDeconjugationCache()), FirebaseExpirationTimeSource(this))
    }
    private val forcedSync = MutableStateFlow(false)

    init {
        launch { auth.authStateChanged.collect(AuthStateHandler(this@AccountManager)) }
    }

    fun sendMessage(message: JsonObject) {
        getRpcDispatcher().emit(message)
    }

    /** Records an analytics event (there is no analytics service here: it is logged). */
    fun sendEvent(lang: String, name: String, attributes: Map<String, String>) {
        logger.i { "Event $name ($lang): $attributes" }
    }

    // Session

    /** Pulls from the server now and again whenever the user's server document changes. */
    fun setUpSyncListeners() {
        val uid = auth.currentUser?.uid ?: return
        userListenerScope?.launch {
            Firebase.firestore.collection("users").document(uid).snapshots.collect { syncer.startSync() }
        }
    }

    /** Each database state change starts the media download when it is enabled. */
    fun setupCollectDownloadMedia() {
        userListenerScope?.launch { db.readOnlyStateFlow.collect(SyncWaitHandler(this@AccountManager)) }
    }

    fun getSyncServiceOf(): MediaDownloader = mediaDownloader

    suspend fun awaitInitialization() {
        loading.first { it }
    }

    suspend fun awaitLoggedIn(): Boolean {
        awaitInitialization()
        return isSignedIn()
    }

    suspend fun awaitConnection() {
        getInstance().store.onlineStateFlow.first { it }
    }

    /** Whether the first auth state has been handled (the page's "isInitialized"). */
    fun isVerified(): Boolean = loading.value

    fun isSignedIn(): Boolean = auth.currentUser != null

    /** An imported (debug) database must not sync with the account: sync is paused meanwhile. */
    fun setDebugMode(enabled: Boolean) {
        if (enabled) syncer.pauseSync() else syncer.unpause()
    }

    /** True while a forced pull sync started here runs. */
    fun isSyncing(): Boolean = forcedSync.value

    suspend fun launchSync() {
        forcedSync.value = true
        try {
            syncer.forcePullSync()
        } finally {
            forcedSync.value = false
        }
    }

    // Sign-in

    /** Signs in; a wrong password, an unknown e-mail or an empty field throws. */
    suspend fun signIn(email: String, password: String): String {
        if (email.isEmpty() || password.isEmpty()) throw AppError.AuthError.IllegalArgumentError
        auth.signInWithEmailAndPassword(email, password)
        return "success"
    }

    /** Creates the account, which signs it in, and sends the verification mail. */
    suspend fun register(email: String, password: String): String {
        if (email.isEmpty() || password.isEmpty()) throw AppError.AuthError.IllegalArgumentError
        val user = try {
            auth.createUserWithEmailAndPassword(email, password).user
        } catch (e: com.google.firebase.auth.FirebaseAuthUserCollisionException) {
            throw AppError.AuthError.EmailInUseError
        } catch (e: com.google.firebase.auth.FirebaseAuthWeakPasswordException) {
            throw AppError.AuthError.WeakPasswordError
        } catch (e: com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
            throw AppError.AuthError.InvalidEmailError
        }
        user?.sendEmailVerification()
        return "success"
    }

    suspend fun sendVerificationEmail() {
        user().sendEmailVerification()
    }

    suspend fun sendPasswordResetEmail(email: String) {
        auth.sendPasswordResetEmail(email)
    }

    suspend fun clearSession() {
        auth.signOut()
    }

    /** Deletes the signed-in user's local database files. */
    suspend fun clearLocalData() {
        db.disconnect()
    }

    // The user

    private fun user(): FirebaseUser = auth.currentUser ?: throw NotSignedInException()

    fun userFlow(): Flow<FirebaseUser?> = auth.authStateChanged

    fun userStatusFlow(): Flow<Boolean> = auth.authStateChanged.map { it != null }

    suspend fun reloadUser(): FirebaseUser = user().also { it.reload() }

    /** uid, displayName, photoURL or email of the signed-in user; "" when the user has none. */
    fun getUserProperty(name: String): String {
        val user = user()
        return when (name) {
            "uid" -> user.uid
            "displayName" -> user.displayName
            "photoURL" -> user.photoURL
            "email" -> user.email
            else -> throw IllegalArgumentException("Unknown user property $name")
        } ?: ""
    }

    fun getUserId(): String = getUserProperty("uid")

    suspend fun isEmailVerified(): Boolean = reloadUser().isEmailVerified

    fun getDeviceLanguage(): String = Locale.getDefault().language

    suspend fun updateProfile(displayName: String) {
        user().updateProfile(displayName = displayName)
    }

    suspend fun getIdToken(): String = user().getIdToken(false) ?: throw NotSignedInException()

    suspend fun getIdTokenClaims(): Map<String, Any> = user().getIdTokenResult(false).claims

    /** Fetches a new ID token, so claims changed on the server (a purchase) are seen. */
    suspend fun refresh() {
        user().getIdTokenResult(true)
    }

    // Subscription, from the ID token's claims; without a claim the account counts as expired.

    suspend fun getSubscriptionStatus(): String = getIdTokenClaims()["subscriptionStatus"]?.toString() ?: "EXPIRED"

    suspend fun getSubscriptionProvider(): String = getIdTokenClaims()["subscriptionInterval"]?.toString() ?: ""

    suspend fun getPaymentPlatform(): String = getIdTokenClaims()["paymentPlatform"]?.toString() ?: ""

    /** The end of the subscription, Unix seconds. */
    suspend fun getExpiryUnixTimestamp(): Long =
        getIdTokenClaims()["subscriptionEndUnixTimestamp"]?.toString()?.toLong() ?: 0L

    /** Whether the subscription is paid through Patreon. */
    suspend fun hasUserPlan(): Boolean = getPaymentPlatform() == "patreon"

    /**
     * An unexpired subscription whose end the expiry check (server time, or the offline clock
     * checks) confirms; the check throws when the clock went back or the account possibly expired.
     */
    suspend fun hasPremiumAccess(): Boolean {
        val status = getSubscriptionStatus()
        if (status == "EXPIRED" || status == "FREE_TRIAL_EXPIRED") return false
        return !expiryChecker.refreshAccountExpiry()
    }

    // The user's Firestore document (users/<uid>): settings and referral state

    private fun userDocument() = Firebase.firestore.collection("users").document(getUserId())

    @OptIn(ExperimentalCoroutinesApi::class)
    fun settingsFlow(): Flow<Map<String, Any?>> = auth.authStateChanged.flatMapLatest { user ->
        if (user == null) flowOf(emptyMap())
        else Firebase.firestore.collection("users").document(user.uid).snapshots.map { it.data() }
    }

    fun languageFlow(): Flow<String?> = settingsFlow().map { it["lastLang"] as String? }

    /** "true" once the user has a referral. */
    fun referralsFlow(): Flow<String> = settingsFlow().map { (it["referralInfo"] != null).toString() }

    suspend fun getGivenReferralCount(): Int? = userDocument().get().get<Number?>("givenReferralCount")?.toInt()

    suspend fun getReferralInfo(): ReferralInfo? =
        userDocument().get().get<String?>("referralInfo")?.let { Json.decodeFromString(ReferralInfo.serializer(), it) }
}
