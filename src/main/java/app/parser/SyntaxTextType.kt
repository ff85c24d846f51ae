/*
 * Serializable kinds of syntax text, encoded under a fixed serial name.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.SyntaxTextType")
enum class SyntaxTextType { Term, HTML, Other, Uninitialized }
