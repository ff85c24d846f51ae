/*
 * One serializable vocabulary record; decoding needs only quataLioId and term, and absent fields
 * fall back to empty strings or null.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A fixed serial name keeps the encoded type name independent of this package.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.QuataLioEntry")
data class QuataLioEntry(
        val quataLioId: String,
        val term: String,
        val termAlt: String = "",
        val reading: String = "",
        val definition: String? = null,
        val frequency: Long? = null,
        val vocabularyTags: List<String>? = null,
    )
