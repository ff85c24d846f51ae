/*
 * Helpers for key filtering, remote-source filtering, URL hashing and pipe splitting.
 */
package app.sync

import io.ktor.util.sha1

fun <K, V> filterByKeys(map: Map<K, V>, keys: Set<K>): Map<K, V> {
    return filterMapByKeys(map, keys)
}

private fun <K, V> filterMapByKeys(map: Map<K, V>, keys: Set<K>): Map<K, V> {
    // The result keeps the source map's order; keys absent from the map are skipped.
    val result = LinkedHashMap<K, V>()
    for (entry in map.entries) {
        if (keys.contains(entry.key)) {
            result[entry.key] = entry.value
        }
    }
    return result
}

// Keeps only entries starting with "http" or "r2"
fun Sequence<String>.filterRemoteSources(): Sequence<String> {
    return filter { it.startsWith("http") || it.startsWith("r2") }
}

@OptIn(ExperimentalUnsignedTypes::class)
fun hashUrl(url: String): String {
    // Unsigned bytes avoid negative hex digits and padding turns 0x0a into "0a", giving 40
    // lowercase characters.
    return sha1(url.toByteArray()).asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
}

fun splitPipeField(field: String): List<String> {
    // An empty field yields one empty string, not an empty list.
    return field.split("|")
}
