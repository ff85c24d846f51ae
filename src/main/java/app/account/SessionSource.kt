package app.account

/** The page's line to the core: requests go in through forward, replies and messages come out. */
interface SessionSource {
    /** [receiver] gets every reply and message of the core for the page. */
    fun onReceive(receiver: (String) -> Unit)

    /** Hands a JSON request of the page to the core. */
    fun forward(message: String)
}
