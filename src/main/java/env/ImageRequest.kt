package env

/**
 * Where CoreEnv reads its settings: a JVM system property of the key's name, else the process
 * environment variable, else null. This is how a run or a test points the app's hosts elsewhere.
 */
object ImageRequest {
    fun getEnvString(key: String): String? = System.getProperty(key) ?: System.getenv(key)
}
