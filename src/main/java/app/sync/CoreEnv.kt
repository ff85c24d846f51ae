/*
 * Resolves configuration strings by key, taking ImageRequest.getEnvString first and the given
 * default last; each lookup prints the chosen value.
 */
package app.sync

import env.ImageRequest

object CoreEnv {
    fun getEnv(key: String, default: String): String {
        val fromImageRequest = ImageRequest.getEnvString(key)

        val s = fromImageRequest ?: default
        println("Core: getEnv is returning $s for $key")
        return s
    }

    suspend fun getEnvSuspend(key: String, default: String, componentScope: ComponentScope): String {
        val fromImageRequest: String? = ImageRequest.getEnvString(key)

        // The store is consulted only when ImageRequest yields null, and default only when both
        // do.
        val s : String = fromImageRequest ?: componentScope.preferenceStore.lookupValue(key) ?: default

        println("Core: getEnv is returning $s for $key")
        return s
    }

    fun stringify(jsObject : Any?): String {
        return jsObject.toString()
    }
}
