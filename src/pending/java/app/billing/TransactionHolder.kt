package app.billing

/**
 * Keeps a SettingsStore privately and adds no members, so every member of both interfaces comes
 * from their defaults.
 */
internal class TransactionHolder(private val transaction: SettingsStore) : ImageOptions, TransactionSource {

}
