package app.sync

import java.net.URLConnection

object Threads {
    /** The mime type the file name's extension stands for, or null when it is not known. */
    fun mimeTypeOf(name: String): String? = URLConnection.guessContentTypeFromName(name.substringBefore('?'))
}
