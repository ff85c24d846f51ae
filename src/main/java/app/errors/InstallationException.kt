package app.errors

/** A dictionary or file could not be installed (too large, unreadable...). */
class InstallationException(message: String) : Exception(message)
