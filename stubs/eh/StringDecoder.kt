// Stands in for the app's decoder of its hidden strings (eh.StringDecoder), which is not part of
// this build. The hidden values stay hidden: this stand-in decodes nothing and refuses every call,
// so the one endpoint built from a hidden string (ClickMagickMgr's) is not reachable here.
package eh

object StringDecoder {
    fun decode(hidden: String): String =
        throw UnsupportedOperationException("hidden strings are not decoded in this build")
}
