/*
 * Signals that a user has no free trial cards left.
 */
package app.trial

class FreeTrialException(message: String) : Exception(message)
