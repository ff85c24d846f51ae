/*
 * Kotlinx-serializable card-type record carrying mod, serverMod and del alongside lang, name and
 * config.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
data class SerializableCardType(
  val id: Long,
  val mod: Long,
  val serverMod: Long,
  val del: Long,
  val lang: String,
  val name: String,
  val config: String
)
