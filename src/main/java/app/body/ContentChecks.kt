/*
 * Tells whether a body is an EmptyBody subclass instance.
 */
package app.body

val BodyContent.isEmptyBody: Boolean get() = this is BodyContent.EmptyBody
