/*
 * Supplies the expiration time in milliseconds by multiplying the account manager's Unix-seconds
 * expiry timestamp by 1000.
 */
package app.accountexpiry

import app.sync.AccountManager

class FirebaseExpirationTimeSource(
    private val firebaseInterface: AccountManager
) : GetAccountExpirationTime {
    override suspend fun getAccountExpirationTime(): Long {
        return firebaseInterface.getExpiryUnixTimestamp() * 1000
    }
}
