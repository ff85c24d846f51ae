package app.account

/** The platform the account layer runs on, by its OS name (Platform.getOsName()). */
data class PlatformInfo(val osName: String)
