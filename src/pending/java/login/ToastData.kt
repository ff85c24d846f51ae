package login

import c1.p1_2
import x1.d_2

/**
 * Only text is required; other fields default to null, or 3000 for duration.
 */
data class ToastData(
    val text: d_2,
    val icon: Int? = null,
    val iconColor: p1_2? = null,
    val duration: Long = 3000,
    val buttonText: String? = null,
    val buttonLink: String? = null
)
