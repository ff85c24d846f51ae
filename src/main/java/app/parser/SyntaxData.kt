/*
 * Serializable pairing of syntax segment strings with the SyntaxTextType that classifies them.
 */
package app.parser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.parsing.SyntaxData")
data class SyntaxData(val syntaxSegments: List<String>, val syntaxTextType: SyntaxTextType)
