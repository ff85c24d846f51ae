/*
 * Availability checks that always answer false, ignoring any URL passed.
 */
package landara

abstract class BrowserStubs {
    companion object {
        suspend fun isAddonAvailable(): Boolean {
            return false
        }

        suspend fun isAnkiAvailable(url: String?) = false
    }
}
