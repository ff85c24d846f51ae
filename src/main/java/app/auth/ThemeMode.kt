/*
 * Maps theme modes to their stored string values and back; any unrecognised string falls back to
 * AUTOMATIC.
 */
package app.auth

enum class ThemeMode(val value: String) {
    AUTOMATIC("auto"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        fun fromValue(value: String): ThemeMode {
            return when (value) {
                "auto" -> AUTOMATIC
                "light" -> LIGHT
                "dark" -> DARK
                else -> AUTOMATIC
            }
        }
    }
}
