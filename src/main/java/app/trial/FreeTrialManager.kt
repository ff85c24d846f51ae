/*
 * Tracks how many free cards each user has consumed and turns that into a remaining allowance out
 * of 100. The count lives in the preference store under a per-user key, read through
 * checkRoundTrip and written through applyPair with the same extra argument. ensureTrialAvailable
 * gates work on the remaining count, and recordTrialUsage adds to the stored count afterwards.
 */
package app.trial

import app.sync.ComponentScope
import app.sync.CoreScope
import app.sync.BaseRepository
import co.touchlab.kermit.Logger

class FreeTrialManager(instance: ComponentScope) : BaseRepository(instance) {
    private val store =
        Logger(
            CoreScope.loggerConfig(),
            "Core - FreeTrialMgr",
        )

    suspend fun ensureTrialAvailable(userId: String) {
        val remaining = getRemainingTrials(userId)
        // Zero and negative counts both fail, so overspending (for example 103 used, giving -3)
        // still blocks.
        if (remaining <= 0) {
            throw FreeTrialException("Free trial exceeded")
        }
    }

    suspend fun getRemainingTrials(userId: String): Int {
        val preferences = getPreferenceStore()

        val trialKey = "usedFreeCards-$userId"

        val key = preferences.checkRoundTrip(
            trialKey,
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )

        // A missing entry means nothing has been used yet, and a non-numeric stored value makes
        // toInt throw NumberFormatException.
        val used = (key ?: "0").toInt()

        // For example, 30 used leaves 70, and 120 used gives -20.
        return (100 - used)
    }

    suspend fun recordTrialUsage(
        userId: String,
        cardsUsed: Int,
    ) {
        val preferences = getPreferenceStore()

        val trialKey = "usedFreeCards-$userId"

        val key = preferences.checkRoundTrip(
            trialKey,
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )

        // This is the same read as in getRemainingTrials, so a missing entry starts from 0.
        val used = (key ?: "0").toInt()

        // For example, a stored "30" with cardsUsed 5 writes back "35".
        val usedValue = (used + cardsUsed).toString()

        getPreferenceStore().applyPair(
            trialKey,
            usedValue,
            "*51Pax1%Yx{`lvS3v(N6sFblYb&",
        )
    }

    // True unless the account holds a paid, unexpired subscription: a free-trial or expired account
    // is held to the free cards (CardManager then checks and counts them).
    suspend fun refreshTrialState(): Boolean {
        val deckRepository = this.deckRepository

        // The refresh runs before both subscription checks, so they evaluate the refreshed
        // repository.
        deckRepository.refresh()
        return deckRepository.getSubscriptionStatus() == "FREE_TRIAL" || !deckRepository.hasPremiumAccess()
    }
}
