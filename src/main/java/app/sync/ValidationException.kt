/*
 * Exception type that carries only a message.
 */
package app.sync

class ValidationException(message: String) : Exception(message)
