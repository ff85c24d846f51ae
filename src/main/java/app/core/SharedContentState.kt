/*
 * Holds an image URI and a text handed in from outside as two independent StateFlows that start as
 * null. The setters take only non-null values, so nothing here clears them.
 */
package app.core

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SharedContentState internal constructor() {
    private val _imageUri = MutableStateFlow<Uri?>(null)
    val imageUri: StateFlow<Uri?> = _imageUri
    private val _text = MutableStateFlow<String?>(null)
    val text: StateFlow<String?> = _text

    fun setImageUri(externalImageUri: Uri) {
        _imageUri.value = externalImageUri
    }

    fun setText(externalText: String) {
        _text.value = externalText
    }
}
