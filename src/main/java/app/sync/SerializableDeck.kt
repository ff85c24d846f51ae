/*
 * A kotlinx.serialization snapshot of a deck's scheduling settings: weekday factors, retention and
 * interval factors at five levels, new-card batch limits, and modification and deletion stamps.
 * Callers build one only through the secondary constructor, which copies a Deck and takes the seed
 * flag separately.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the recorded type name independent of this Kotlin class name and
 * package. Defaults on the private constructor fill fields missing from decoded input.
 */
@Serializable
@SerialName("io.rendalia.srscore.SerializableDeck")
data class SerializableDeck private constructor(val id: Long, val learningMaterialId: Long? = null, val isSeed: Boolean = false, val seedDel: Long = 0, val seedMod: Long = 0, val mod: Long, val serverMod: Long, val del: Long, val lang: String, val name: String, val icon: String, val lastRecalc: Long, val newBatchMax: Long, val newBatchSize: Long, val newGraduateCount: Long, val factorMon: Double, val factorTue: Double, val factorWed: Double, val factorThu: Double, val factorFri: Double, val factorSat: Double, val factorSun: Double, val retention10: Double, val retention35: Double, val retention100: Double, val retention350: Double, val retention1000: Double, val intervalFactor10: Double, val intervalFactor35: Double, val intervalFactor100: Double, val intervalFactor350: Double, val intervalFactor1000: Double, val courseType: String = "") {
  /**
   * Each field is copied from the deck except courseType, which is not passed and so stays empty.
   */
  constructor (deck: app.sync.Deck, isSeed: Boolean) : this(id = deck.id, learningMaterialId = deck.learningMaterialId, isSeed = isSeed, seedDel = deck.seedDel, seedMod = deck.seedMod, mod = deck.mod, serverMod = deck.serverMod, del = deck.del, lang = deck.lang, name = deck.name, icon = deck.icon, lastRecalc = deck.lastRecalc, newBatchMax = deck.newBatchMax, newBatchSize = deck.newBatchSize, newGraduateCount = deck.newGraduateCount, factorMon = deck.factorMon, factorTue = deck.factorTue, factorWed = deck.factorWed, factorThu = deck.factorThu, factorFri = deck.factorFri, factorSat = deck.factorSat, factorSun = deck.factorSun, retention10 = deck.retention10, retention35 = deck.retention35, retention100 = deck.retention100, retention350 = deck.retention350, retention1000 = deck.retention1000, intervalFactor10 = deck.intervalFactor10, intervalFactor35 = deck.intervalFactor35, intervalFactor100 = deck.intervalFactor100, intervalFactor350 = deck.intervalFactor350, intervalFactor1000 = deck.intervalFactor1000)
}
