package app.sync

/** A resource's name from a file name or path: the last path part without its extension. */
fun toResourceName(fileName: String): String = fileName.substringAfterLast('/').substringBeforeLast('.')
