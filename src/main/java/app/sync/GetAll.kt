/*
 * Plain key/entry string pair; unlike its neighbours, it is not marked serializable.
 */
package app.sync

data class GetAll(
    val key: String,
    val entry: String
)
