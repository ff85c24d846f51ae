/*
 * Exception type that carries only a message describing a learning failure.
 */
package app.sync

class LearningException(message: String) : Exception(message)
