/*
 * Holds whether a page view can go back or forward, and its current URL.
 */
package app.youtube

data class NavigationState(
    val canGoBack: Boolean,
    val canGoForward: Boolean,
    val url: String
) {
    override fun toString(): String =
        "RendaliaBrowserNavigationState(canGoBack=$canGoBack, canGoForward=$canGoForward, url=$url)"
}
