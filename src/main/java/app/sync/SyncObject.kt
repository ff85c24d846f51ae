/*
 * Defines the sync payload: one serializable object holding a list of each record kind plus an
 * optional config, with nested wrappers that copy domain learning materials and lessons into
 * serializable form. Every field defaults to an empty list or null, so a payload carrying only
 * some kinds still decodes.
 */
package app.sync

import app.review.ReviewHistoryEntry
import kotlinx.serialization.Serializable

@Serializable
data class SyncObject(
	val decks: List<SerializableDeck> = emptyList(),
	val cardTypes: List<SerializableCardType> = emptyList(),
	val cards: List<SerializableCard> = emptyList(),
	val cardWordRelations: List<SerializableCardWordRelation> = emptyList(),
	val vacations: List<SerializableVacation> = emptyList(),
	val reviews: List<SerializableReview> = emptyList(),
	val words: List<SerializableWord> = emptyList(),
	val config: SerializableConfig? = null,
	val keyValue: List<SerializableKeyValue> = emptyList(),
	val learningMaterials: List<SerializableLearningMaterial> = emptyList(),
	val lessons: List<SerializableLesson> = emptyList(),
	val reviewHistory: List<ReviewHistoryEntry> = emptyList(),
	val wordHistory: List<SerializableWordHistory> = emptyList(),
) {

	/**
	 * Fields with defaults (isSeed, studyName, excludeWordStats) may be absent from incoming data
	 * and then take those values.
	 */
	@Serializable
	data class SerializableLearningMaterial(
		val id: Long,
		val isSeed: Boolean = false,
		val mod: Long,
		val serverMod: Long,
		val seedMod: Long,
		val seedDel: Long,
		val del: Long,
		val lang: String,
		val type: String,
		val pos: Long,
		val name: String,
		val totalLessons: Long,
		val totalCards: Long,
		val totalTrialLessons: Long,
		val totalTrialCards: Long,
		val description: String,
		val prerequisite: String,
		val madeByRendalia: Long,
		val iconSvg: String,
		val iconBackgroundColor: Long,
		val studyName: String = "",
		val excludeWordStats: Long = 0,
	) {

		/**
		 * Copies each domain field positionally, with isSeed supplied by the caller; since every
		 * argument is positional, reordering the primary constructor's parameters would silently
		 * shift values.
		 */
		constructor(it: LearningMaterial, isSeed: Boolean) : this(
			it.id,
			isSeed,
			it.mod,
			it.serverMod,
			it.seedMod,
			it.seedDel,
			it.del,
			it.lang,
			it.type,
			it.pos,
			it.name,
			it.totalLessons,
			it.totalCards,
			it.totalTrialLessons,
			it.totalTrialCards,
			it.description,
			it.prerequisite,
			it.madeByPublisher,
			it.iconSvg,
			it.iconBackgroundColor,
			it.studyName,
			it.excludeWordStats,
		)
	}

	/**
	 * The primary constructor is private, so other code builds a lesson only from a Lesson, while
	 * decoding still fills these fields directly.
	 */
	@Serializable
	data class SerializableLesson private constructor(
		val id: Long,
		val isSeed: Boolean = false,
		val mod: Long,
		val serverMod: Long,
		val seedMod: Long,
		val del: Long,
		val seedDel: Long,
		val learningMaterialId: Long,
		val chapter: String,
		val pos: Long,
		val title: String,
		val content: String,
		val isNew: Boolean,
		val archived: Boolean,
		val isSample: Boolean,
	) {
		/**
		 * Numeric flags become Booleans by testing greater than zero: 1 or 5 give true, while 0 or
		 * any negative value gives false.
		 */
		constructor(it: Lesson, isSeed: Boolean) : this(
			it.id,
			isSeed,
			it.mod,
			it.serverMod,
			it.seedMod,
			it.del,
			it.seedDel,
			it.learningMaterialId,
			it.chapter,
			it.pos,
			it.title,
			it.content,
			it.isNew > 0,
			it.archived > 0,
			it.isSample > 0,
		)
	}
}
