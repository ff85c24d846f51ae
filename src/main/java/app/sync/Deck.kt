/*
 * Holds one deck as an immutable value: id and modification stamps, display text, batch limits,
 * per-weekday factors, and retention and interval factors at fixed levels.
 */
package app.sync

/**
 * As a data class, equals, hashCode and copy use every field; learningMaterialId is the only
 * nullable one.
 */
data class Deck (
    val id: Long,
    val mod: Long,
    val serverMod: Long,
    val del: Long,
    val lang: String,
    val name: String,
    val icon: String,

    val lastRecalc: Long,

    val newBatchMax: Long,
    val newBatchSize: Long,
    val newGraduateCount: Long,
    val factorMon : Double,
    val factorTue : Double,
    val factorWed : Double,
    val factorThu : Double,
    val factorFri : Double,
    val factorSat : Double,
    val factorSun : Double,

    val retention10: Double,
    val retention35: Double,
    val retention100: Double,
    val retention350: Double,
    val retention1000: Double,

    val intervalFactor10: Double,
    val intervalFactor35: Double,
    val intervalFactor100: Double,
    val intervalFactor350: Double,
    val intervalFactor1000: Double,

    val learningMaterialId : Long?,

    val seedMod : Long,
    val seedDel : Long,

    val courseType : String,
)
