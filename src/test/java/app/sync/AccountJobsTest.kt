package app.sync

import app.accountexpiry.ServerTimeSync
import app.auth.AuthException
import app.auth.AuthRepository
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

/** Sign-in, sign-out and the subscription gate through the AuthRepository AppModules builds. */
class AccountJobsTest : KoinCoreTest() {
    private val auth get() = GlobalContext.get().get<AuthRepository>()

    @Test
    fun signInRefusesWrongPasswordEmptyEmailAndUnpaidAccounts() = runBlocking {
        auth.signOut().first()
        assertEquals(false, auth.authStatus().first().getOrNull())
        assertTrue(auth.signInWithPassword(email, "wrong12").first().exceptionOrNull() is AuthException.InvalidCredentialsException)
        assertTrue(auth.signInWithPassword("", "secret1").first().exceptionOrNull() is AppError.AuthError.IllegalArgumentError)
        Firebase.auth.applyVerificationMail(email)
        // No subscription claim: unpaid, refused as expired and signed out again.
        assertTrue(auth.signInWithPassword(email, "secret1").first().exceptionOrNull() is AuthException.SubscriptionExpiredException)
        assertEquals(false, auth.authStatus().first().getOrNull())
    }

    @Test
    fun aTestPaidAccountSignsInAndAnEndedOneHasNoAccess() = runBlocking {
        Firebase.auth.applyVerificationMail(email)
        val now = System.currentTimeMillis() / 1000
        Firebase.auth.setCustomUserClaims(email, mapOf("subscriptionStatus" to "BETA", "subscriptionEndUnixTimestamp" to now + 86400 * 30))
        // SQLite makes the database file at its first query. With the file there, signing in again
        // opens it directly; without it the sign-in tries a force pull, which returns without opening
        // the database if sync is paused at that moment (a rare 100 s wait for the database).
        core.reviewScheduler2.getSomeCount()
        assertEquals(email, auth.signInWithPassword(email, "secret1").first().getOrThrow().email)
        assertEquals(true, auth.hasPendingMigration().getOrThrow())
        Firebase.auth.setCustomUserClaims(email, mapOf("subscriptionStatus" to "BETA", "subscriptionEndUnixTimestamp" to now - 86400))
        core.accountManager.refresh()
        assertEquals(false, auth.hasPendingMigration().getOrThrow())
    }

    @Test
    fun aClockSetBackIsCaughtWhileTheServerTimeIsOutOfReach() = runBlocking {
        // Offline: nothing listens where the server time is asked for.
        System.setProperty("RENDALIA_CLOUD_FUNCTION_BASE_URL", "http://127.0.0.1:9")
        Firebase.auth.setCustomUserClaims(email, mapOf("subscriptionStatus" to "BETA",
            "subscriptionEndUnixTimestamp" to System.currentTimeMillis() / 1000 + 86400 * 30))
        core.accountManager.refresh()
        assertEquals(true, auth.hasPendingMigration().getOrThrow())
        // The last run recorded a device time three days ahead of the clock now.
        ServerTimeSync(core, core.deconjugationCache).saveDeviceTime(System.currentTimeMillis() + 3 * 86_400_000L)
        assertTrue(auth.hasPendingMigration().exceptionOrNull() is AppError.ExpiryError.DeviceTimeBackwardsError)
    }
}
