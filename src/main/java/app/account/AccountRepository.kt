/*
 * Wraps a ComponentScope's account manager, stores, word database and syncers behind suspend calls
 * and flows for account, settings, deck and subscription work. Most methods first check
 * isSignedIn, throw NotSignedInException when it is false, and otherwise delegate a single call.
 * loadAccountState builds a Subscription from account-manager values, token claims and three
 * remote reads. Each remote read is written to keyValueStore on success and read back from it on a
 * Firestore, network or AppError.NetworkError failure. fetchUserProfile combines user fields,
 * email status, that subscription and the parsed token claims into one User.
 */
package app.account

import app.sync.ComponentScope
import app.sync.AccountManager
import app.sync.DeconjugationCache
import app.sync.PreferenceStore
import app.sync.CoreScope
import app.sync.AppError
import app.sync.ReferralInfo
import app.sync.addLogWriter
import app.sync.setLogLevel
import app.user.IdTokenInfo
import app.user.ReferralState
import app.user.Subscription
import app.user.User
import app.user.toPlatformName
import app.user.referralStateOf
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import kotlinx.coroutines.flow.map
import com.google.firebase.FirebaseNetworkException as NetworkException

// The stores as this file names them: settingsStore holds the synced settings, keyValueStore
// the device's own values; getUserField reads a field of the signed-in user.
private val ComponentScope.settingsStore get() = preferenceStore
private val ComponentScope.keyValueStore get() = deconjugationCache
/**
 * These aliases only forward their arguments, so the bodies below can use get/set names on each
 * store.
 */
private suspend fun PreferenceStore.set(key: String, value: String) = setValue(key, value)
private suspend fun PreferenceStore.get(key: String) = lookupValue(key)
private suspend fun DeconjugationCache.get(key: String) = getWithCacheFallback(key)
private fun AccountManager.getUserField(name: String) = getUserProperty(name)

/**
 * Account, subscription and settings operations backed by [ComponentScope].
 */
class AccountRepository(
    private val context: PlatformInfo,
    private val coreInstance: ComponentScope,
    loggerLevel: LogLevel
) {
    // The init block comes before the logger properties, so the level is applied before
    // defaultLogger is constructed.
    init {
        applyLogLevel(loggerLevel)
    }

    // The logger gets an empty tag, and logger refers to this same instance.
    private val defaultLogger = Logger(CoreScope.loggerConfig(), "")
    private val logger = defaultLogger

    /**
     * Sets the log level to [level].
     */
    fun applyLogLevel(level: LogLevel) {
        // Passes the enum constant's name string, not the enum value itself.
        setLogLevel(level.name)
    }

    // The flows from here down are returned as they are and are not collected or cached in this
    // class.
    fun observeSettingsFlow() = coreInstance.accountManager.settingsFlow()

    fun observeUserFlow() = coreInstance.accountManager.userFlow()

    suspend fun loadUserSnapshot() = coreInstance.accountManager.reloadUser()

    // prefs

    /**
     * Persists the selected dark [mode].
     */
    suspend fun saveDarkModePreference(mode: String) {
        // There is no sign-in check, because the value goes to the device-local keyValueStore and
        // can be written while signed out.
        coreInstance.keyValueStore.put("darkModePreference", mode)
    }

    /**
     * Persists [id] as the last used language.
     */
    suspend fun saveLastLanguage(id: String) {
        // lastLang goes to the synced settings store, so it needs a signed-in user, and
        // getLastLang reads the same key.
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        coreInstance.settingsStore.set("lastLang", id)
    }

    /**
     * @param name settings key
     * @param value settings value
     */
    suspend fun saveSetting(name: String, value: String) {
        // Unlike saveLastLanguage, this writes to the synced store without checking sign-in first.
        coreInstance.settingsStore.set(name, value)
    }

    @Throws(NotSignedInException::class)
    private suspend fun parseIdTokenClaims(): IdTokenInfo {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        // Each claim is read through toString(), and a missing claim becomes null. An iat or exp
        // whose string form is not an integer makes toLong throw NumberFormatException.
        val claims = idTokenClaims()
        val timeZone = TimeZone.currentSystemDefault()
        val issuer = claims["iss"]?.toString()
        val audience = claims["aud"]?.toString()
        val subject = claims["sub"]?.toString()
        val issuedAt = claims["iat"]?.toString()?.let {
            // iat and exp are epoch seconds shown in the device's time zone, so 3600 becomes one
            // hour after the epoch in local time.
            Instant.fromEpochSeconds(it.toLong()).toLocalDateTime(timeZone)
        }
        val expiresAt = claims["exp"]?.toString()?.let {
            Instant.fromEpochSeconds(it.toLong()).toLocalDateTime(timeZone)
        }
        return IdTokenInfo(issuer, audience, issuedAt, expiresAt, subject)
    }

    private suspend fun idTokenClaims() = coreInstance.accountManager.getIdTokenClaims()

    // id is parsed with toLong, which fails on non-numeric input, and awaitAsOne throws when no
    // row matches. The row's mod field is returned.
    suspend fun fetchTimestamp(id: String) =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.navigator.awaitDatabaseReady().wordDao.get(id.toLong()).awaitAsOne().mod

    suspend fun getSettingByName(name: String) = coreInstance.settingsStore.get(name)

    /**
     * @return stored dark mode preference, "auto" if none is stored or reading fails
     */
    suspend fun getDarkModePreference(): String = try {
        // Both a missing value and any thrown error give "auto".
        coreInstance.keyValueStore.get("darkModePreference") ?: "auto"
    } catch (e: Throwable) {
        "auto"
    }

    fun getPreferenceStore() = coreInstance.preferenceStore

    fun observeUserStatus() = coreInstance.accountManager.userStatusFlow()

    @Throws(NotSignedInException::class)
    suspend fun getDeviceLanguage() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.accountManager.getDeviceLanguage()

    fun observeLanguageFlow() = coreInstance.accountManager.languageFlow()

    // cloud sync

    /**
     * Attempts cloud sign-in.
     * @throws Throwable with the returned message unless it is "success".
     */
    suspend fun verifyCredentials(email: String, password: String) {
        val result = coreInstance.accountManager.signIn(email, password)
        // Any string other than exactly "success" becomes the message of the thrown Throwable.
        if (result != "success") {
            throw Throwable(result)
        }
    }

    suspend fun clearSession() {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        coreInstance.accountManager.clearSession()
    }

    // Loads the ids for the language and then fetches each row on its own, so n ids cost n+1
    // queries. The rows come back in the order the ids query returned them.
    suspend fun loadDeckList(token: String) =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.navigator.awaitDatabaseReady().wordDao.idsByLang(token).awaitAsList()
            .map { coreInstance.navigator.awaitDatabaseReady().wordDao.get(it).awaitAsOne() }

    suspend fun getIdToken() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.accountManager.getIdToken()

    @Throws(NotSignedInException::class)
    private suspend fun loadAccountState(): Subscription {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        // The plan string must match a Subscription.ValidityStatus constant name exactly, or valueOf throws
        // IllegalArgumentException.
        val plan = Subscription.ValidityStatus.valueOf(coreInstance.accountManager.getSubscriptionStatus())
        val provider = coreInstance.accountManager.getSubscriptionProvider()
        val timeZone = TimeZone.currentSystemDefault()
        // This claim is taken from the ID token in seconds, and it is scaled by 1000 because
        // fromEpochMilliseconds expects milliseconds.
        val renewalTimestamp = idTokenClaims()["subscriptionRenewalUnixTimestamp"]?.toString()?.toLong()
        val renewalDate = renewalTimestamp?.let {
            // The date is cut to the start of its local day, so a renewal at 15:30 local time
            // becomes 00:00 of that same local day.
            Instant.fromEpochMilliseconds(it * 1000).toLocalDateTime(timeZone).date.atStartOfDayIn(timeZone)
        }
        val endTimestamp = coreInstance.accountManager.getExpiryUnixTimestamp()
        // The expiry timestamp is not nullable here and gets the same seconds-to-midnight
        // conversion as the renewal date.
        val endDate = Instant.fromEpochMilliseconds(endTimestamp * 1000).toLocalDateTime(timeZone).date.atStartOfDayIn(timeZone)
        val platform = coreInstance.accountManager.getPaymentPlatform().toPlatformName()

        // Each remote read below is cached locally; on Firestore, network or offline
        // errors the cached copy is used instead.
        val referralCountSerializer = Int.serializer()
        // Sign-in is checked again before each of the three remote reads, so a sign-out during an
        // earlier suspending call stops the build with NotSignedInException.
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        val cachedReferralCount = try {
            // A null remote result skips the write, so the earlier cached value stays stored, but
            // this call still uses null.
            coreInstance.accountManager.getGivenReferralCount()?.also {
                coreInstance.keyValueStore.put(
                    "givenReferralCount",
                    Json.encodeToString(referralCountSerializer, it)
                )
            }
        } catch (e: Exception) {
            // Only Firestore, network and AppError.NetworkError failures fall back to the cache.
            // Any other exception leaves the method.
            if (e !is FirebaseFirestoreException && e !is NetworkException && e !is AppError.NetworkError) {
                throw e
            }
            coreInstance.keyValueStore.get("givenReferralCount")?.let {
                Json.decodeFromString(referralCountSerializer, it)
            }
        }
        // With no remote value and no cached value, the count is 0.
        val givenReferralCount = cachedReferralCount ?: 0

        val referralInfoSerializer = ReferralInfo.serializer()
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        val referralInfo = try {
            getReferralInfo()?.also {
                coreInstance.keyValueStore.put(
                    "referralInfo",
                    Json.encodeToString(referralInfoSerializer, it)
                )
            }
        } catch (e: Exception) {
            if (e !is FirebaseFirestoreException && e !is NetworkException && e !is AppError.NetworkError) {
                throw e
            }
            coreInstance.keyValueStore.get("referralInfo")?.let {
                Json.decodeFromString(referralInfoSerializer, it)
            }
        }
        // The result of referralStateOf wins when it is non-null. Otherwise a count above zero
        // gives Referrer: info null with a count of 3 gives Referrer, and a count of 0 gives null.
        val referralState = referralStateOf(referralInfo, givenReferralCount)
            ?: if (givenReferralCount > 0) ReferralState.Referrer else null

        val portalUrlSerializer = String.serializer()
        val signInUrl = "https://app.example/signin"
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        val cachedPortalUrl = try {
            coreInstance.paymentMgr.getStripePortalUrl()?.also {
                coreInstance.keyValueStore.put(
                    "stripePortalUrl",
                    Json.encodeToString(portalUrlSerializer, it)
                )
            }
        } catch (e: Exception) {
            if (e !is FirebaseFirestoreException && e !is NetworkException && e !is AppError.NetworkError) {
                throw e
            }
            coreInstance.keyValueStore.get("stripePortalUrl")?.let {
                Json.decodeFromString(portalUrlSerializer, it)
            }
        }
        val portalUrl = cachedPortalUrl ?: ""
        // A portal URL that is missing or cached as empty falls back to signInUrl, so the Platform
        // always carries a non-empty manage URL.
        val manageUrl = portalUrl.ifEmpty { signInUrl }

        return Subscription(
            plan,
            provider,
            renewalDate,
            endDate,
            Subscription.Platform(platform, manageUrl),
            referralState
        )
    }

    @Throws(
        NotSignedInException::class,
    )
    // The sign-in check here runs before loadAccountState, which repeats it along with its own
    // later checks.
    suspend fun fetchSubscriptionInfo() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else loadAccountState()

    @Throws(NotSignedInException::class)
    suspend fun checkEmailVerified() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.accountManager.isEmailVerified()

    @Throws(NotSignedInException::class)
    suspend fun checkPremiumAccess() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.accountManager.hasPremiumAccess()

    private suspend fun getReferralInfo() = coreInstance.accountManager.getReferralInfo()

    // user

    /**
     * @return identification, subscription and token details of the signed-in user
     */
    @Throws(NotSignedInException::class)
    suspend fun fetchUserProfile(): User {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        val uid = coreInstance.accountManager.getUserField("uid")
        val displayName = coreInstance.accountManager.getUserField("displayName")
        val photoUrl = coreInstance.accountManager.getUserField("photoURL")
        val email = coreInstance.accountManager.getUserField("email")
        // Each of these calls checks sign-in on its own. Any exception that the cache fallback
        // does not catch propagates, and no partial User is returned.
        val isEmailVerified = checkEmailVerified()
        val subscription = loadAccountState()
        val idTokenInfo = parseIdTokenClaims()
        val userPlan = coreInstance.accountManager.hasUserPlan()
        return User(uid, displayName, photoUrl, email, isEmailVerified, subscription, idTokenInfo, userPlan)
    }

    suspend fun getLastLang(): String? {
        // Initialization is awaited first, so the sign-in check runs only after the account
        // manager has finished starting up.
        coreInstance.accountManager.awaitInitialization()
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        return coreInstance.settingsStore.get("lastLang")
    }

    @Throws(NotSignedInException::class)
    suspend fun clearLocalData() {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        coreInstance.accountManager.clearLocalData()
    }

    suspend fun waitForConnection() {
        coreInstance.accountManager.awaitInitialization()
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        // Same order as getLastLang: initialization, then sign-in, then waiting for the
        // connection.
        coreInstance.accountManager.awaitConnection()
    }

    suspend fun syncCardData() {
        // Unlike launchSync below, this goes through the syncer and has no sign-in check.
        coreInstance.syncer.launchSync()
    }

    suspend fun refreshSubscriptions() {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        coreInstance.accountManager.refresh()
    }

    fun observeReferrals() = coreInstance.accountManager.referralsFlow()

    fun observeInitialized() = coreInstance.accountManager.loading

    // Each emitted value is mapped to its string form.
    fun observeAccountFlag() = coreInstance.accountManager.adOffersState.map { it.toString() }

    // A null user and an unverified user both map to "false".
    fun observeVerified() = coreInstance.accountManager.userFlow().map { (it?.isEmailVerified == true).toString() }

    /** The user's "appLock" setting (the user's server document). */
    fun observeAppLock() = coreInstance.accountManager.settingsFlow().map { it["appLock"]?.toString() }

    /** The user's "cachedSettings" setting (the user's server document). */
    fun observeCachedSettings() = coreInstance.accountManager.settingsFlow().map { it["cachedSettings"]?.toString() }

    /**
     * Creates the account and sends the verification mail.
     * @throws Throwable with the returned message unless it is "success".
     */
    suspend fun register(email: String, password: String) {
        val result = coreInstance.accountManager.register(email, password)
        if (result != "success") {
            throw Throwable(result)
        }
    }

    // No sign-in is needed, since the user is identified by the given email.
    suspend fun sendPasswordResetEmail(email: String) = coreInstance.accountManager.sendPasswordResetEmail(email)

    suspend fun sendVerificationEmail() {
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        coreInstance.accountManager.sendVerificationEmail()
    }

    // Returns null when signed out instead of throwing.
    fun getCurrentUid(): String? =
        if (coreInstance.accountManager.isSignedIn()) coreInstance.accountManager.getUserId() else null

    // Only the exact string "true" gives true, and null or any other value gives false.
    suspend fun getBooleanSetting(name: String) = getSettingByName(name) == "true"

    // first throws NoSuchElementException when no Language has the given code.
    fun getLanguageLabel(code: String) = app.sync.Language.values().first { it.code == code }.displayName

    /** Has the syncer reload its data (after the language changed). */
    fun reloadLanguage() = coreInstance.syncer.requestReload()

    /** The ids of the decks of a language. */
    suspend fun getAccounts(lang: String) =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.navigator.awaitDatabaseReady().wordDao.idsByLang(lang).awaitAsList()

    suspend fun resolveFile(path: String) = coreInstance.fileSyncer.resolveFile(path)

    /** Deletes the downloaded media. */
    suspend fun clearCache() = coreInstance.accountManager.getSyncServiceOf().clearMediaCache()

    fun writeDiagnostics(writer: LogWriter) {
        // The writer is registered through app.sync's addLogWriter, and nothing in this class
        // removes it again.
        addLogWriter(writer)
    }

    suspend fun updateProfile(value: String) = coreInstance.accountManager.updateProfile(value)

    @Throws(NotSignedInException::class)
    suspend fun launchSync() =
        if (!coreInstance.accountManager.isSignedIn()) throw NotSignedInException()
        else coreInstance.accountManager.launchSync()

}
