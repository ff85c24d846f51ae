/*
 * Exception that carries only a message string, with no cause.
 */
package app.sync

class SrsException(message: String) : Exception(message)
