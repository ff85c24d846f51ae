/*
 * Immutable value holder for an id, a name and an optional learningMaterialId.
 */
package app.sync

data class OverviewByLang(
    val id: Long,
    val name: String,
    val learningMaterialId: Long?,
)
