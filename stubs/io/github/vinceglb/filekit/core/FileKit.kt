// Stand-in for FileKit's Android build (io.github.vinceglb:filekit-core, not served): the file
// picker. There is no picker screen here: pickFile hands out the files put in [FileKit.picks]
// (as a person choosing them would), and answers null (nothing chosen) when there is none.
package io.github.vinceglb.filekit.core

import android.net.Uri
import java.io.File

object FileKit {
    /** The files the next pickFile calls choose, first in first out. */
    val picks: ArrayDeque<File> = ArrayDeque()

    suspend fun pickFile(type: PickerType = PickerType.File(), mode: PickerMode.Single = PickerMode.Single, title: String? = null): PlatformFile? {
        val file = synchronized(picks) { picks.removeFirstOrNull() } ?: return null
        val allowed = (type as? PickerType.File)?.extensions
        require(allowed == null || allowed.any { file.name.endsWith(".$it", ignoreCase = true) }) {
            "${file.name} is not one of $allowed"
        }
        return PlatformFile(file)
    }
}

sealed class PickerType {
    data class File(val extensions: List<String>? = null) : PickerType()
}

sealed class PickerMode {
    data object Single : PickerMode()
}

class PlatformFile(private val file: File) {
    val uri: Uri get() = Uri.fromFile(file)
    val name: String get() = file.name
    suspend fun readBytes(): ByteArray = file.readBytes()
}
