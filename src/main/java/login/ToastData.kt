/*
 * Describes one toast: styled text, an optional tinted icon, optional button text and link, and a
 * duration defaulting to 3000.
 */
package login

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

data class ToastData(
    val text: AnnotatedString,
    val icon: Int? = null,
    val iconColor: Color? = null,
    val duration: Long = 3000,
    val buttonText: String? = null,
    val buttonLink: String? = null
)
