/*
 * Passes SRS card, language-change and status messages to every registered listener, one after
 * another in the order they were added and on the caller's thread.
 */
package app.srs.home

import app.bridge.AppMessage

class SrsMessageDispatcher {
    /**
     * This is a plain list, so a listener added twice is notified twice, and removeListener drops
     * only its first occurrence.
     */
    private val listeners = mutableListOf<SrsListener>()

    interface SrsListener {
        fun onSrsUpdate(srsMessage: AppMessage.DictionarySendCard)
        fun onLanguageChanged(language: String)
        fun onSrsStatus(message: AppMessage.MessageFromMm)

    }

    fun notifySrsUpdate(srsMessage: AppMessage.DictionarySendCard) {
        listeners.forEach {
            it.onSrsUpdate(srsMessage)
        }
    }

    fun notifyLanguageChanged(language: String) {
        listeners.forEach {
            it.onLanguageChanged(language)
        }
    }

    fun notifySrsStatus(message: AppMessage.MessageFromMm) {
        listeners.forEach {
            it.onSrsStatus(message)
        }
    }

    fun addListener(listener: SrsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SrsListener) {
        listeners.remove(listener)
    }


}
