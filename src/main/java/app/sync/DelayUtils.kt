/*
 * Helpers for sync: random jitter on a delay, and a check that a SyncObject carries no data.
 */
package app.sync

import kotlin.random.Random

val range = 5..10

/**
 * Example: 1000 yields 500 to 1500, and 200 yields 0 to 700 because of the clamp at zero.
 */
fun getRandomDelay(delay: Long): Long = addJitter(delay)

/**
 * True only when every listed collection is empty and config is null.
 */
fun SyncObject.isEmptyReview(): Boolean =
    decks.isEmpty() && cardTypes.isEmpty() && cards.isEmpty() && cardWordRelations.isEmpty() && reviews.isEmpty()
            && words.isEmpty() && vacations.isEmpty() && config == null && learningMaterials.isEmpty() && keyValue.isEmpty()
            && lessons.isEmpty() && reviewHistory.isEmpty() && wordHistory.isEmpty()

// Shifts the delay by a random amount between -500 and 500, never below zero
private fun addJitter(delay: Long): Long = (delay + Random.Default.nextLong(-500L, 501L)).coerceAtLeast(0L)
