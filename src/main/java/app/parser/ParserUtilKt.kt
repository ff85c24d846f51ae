/*
 * Gives every DatabaseParser the "|" separator, the same character lexemeQuery splits on.
 */
package app.parser

fun DatabaseParser.separator(): String {
    return "|"
}
