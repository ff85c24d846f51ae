/*
 * Repository for addon and card-import operations with no working backend on this platform.
 * isAddonConnected answers false, and most other methods throw a RuntimeException that names the
 * method. Callers need a guard before calling them, and isAvailable cannot serve as that guard
 * because it throws instead of returning false.
 */
package landara

import app.sync.BaseRepository
import app.sync.ComponentScope

class LandaRaMgr(instance: ComponentScope) : BaseRepository(instance) {

    suspend fun checkAddonConnection() {
        throw RuntimeException("LandaRaMgr.checkAddonConnection is not implemented for non-browser platforms")
    }

    /**
     * Constant false with no check made; this is the only query here that answers without
     * throwing.
     */
    suspend fun isAddonConnected(): Boolean {
        return false
    }

    suspend fun getDeckNames() {
        TODO()
    }

    suspend fun getImportInfo(deckName: String?) : LandaRaInfo {
        throw RuntimeException("LandaRaMgr.getImportInfo is not implemented for non-browser platforms")
    }

    suspend fun getSampleCard(cardId: Long, name: String?, enabled: Boolean, text: String?, values: ArrayList<*>?) {
        throw RuntimeException("LandaRaMgr.getSampleCard is not implemented for non-browser platforms")
    }

    suspend fun importCards(firstId: kotlin.Long, secondId: Long, cardId: kotlin.Long, text: String?, values: kotlin.collections.ArrayList<*>?) {
        throw RuntimeException("LandaRaMgr.import is not implemented for non-browser platforms")
    }

    fun isAvailable(): Boolean {
        throw RuntimeException("LandaRaMgr.isAvailable is not implemented for non-browser platforms")
    }

    suspend fun startAnkiWSConnection() {
        throw RuntimeException("LandaRaMgr.startAnkiWSConnection is not implemented for non-browser platforms")
    }
}
