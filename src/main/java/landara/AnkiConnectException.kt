/*
 * Carries a failed AnkiConnect response's status and body as its message.
 */
package landara

class AnkiConnectException(message: String) : Exception(message)
