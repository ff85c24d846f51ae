package app.accountexpiry

fun interface GetAccountExpirationTime {
    /** The account's expiration time in Unix milliseconds. */
    suspend fun getAccountExpirationTime(): Long
}
