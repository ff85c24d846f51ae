/*
 * Gives each repository subclass its own coroutine scope built from a shared ComponentScope, plus
 * getters that read members of that component. The scope is formed once at construction.
 * Coroutines launched from a subclass run under a SupervisorJob whose parent is the component's
 * Job, so one failed child does not cancel its siblings, while cancelling the component still
 * cancels them all. Each getter reads the component again on every call instead of caching.
 */
package app.sync

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class BaseRepository(private val instance: ComponentScope): CoroutineScope {
    // Supervised child of the repository's context, named after the concrete class
    private val scope = instance.coroutineContext +
            SupervisorJob(instance.coroutineContext[Job]) +
            CoroutineName(this::class.simpleName ?: "")
    /**
     * If the component context holds no Job, the SupervisorJob has no parent, and subclass
     * coroutines are then not cancelled along with the component.
     */
    override val coroutineContext = scope

    /**
     * Reads the same sessionState that getCardManager returns.
     */
    val cardRepository get() = instance.sessionState
    val deckRepository get() = instance.accountManager

    fun getInstance() = instance

    fun getIndex() = instance.contentIndex
    fun getRpcDispatcher() = instance.rpcDispatcher
    fun getPreferenceStore() = instance.preferenceStore
    fun getQuataLioDownloader() = instance.quataLioDownloader
    fun getQuataLioManager() = instance.quataLioManager
    fun getLearningMaterialManager() = instance.learningMaterialManager
    fun getLegacyMigrationMgr() = instance.legacyMigrationMgr
    fun getDeconjugationCache() = instance.deconjugationCache
    fun getParsingMgr() = instance.parsingMgr
    fun getCache() = instance.localCache
    fun getPaymentMgr() = instance.paymentMgr
    fun getReviewScheduler() = instance.reviewScheduler
    fun getReviewRepository() = instance.reviewRepository
    fun getSyncHelper() = instance.syncer
    fun getSrsRepository() = instance.srsRepository
    fun getService() = instance.coreService
    fun getSyncRepository() = instance.cardUpdater
    /**
     * Unlike the other getters, this one calls a method on the component each time.
     */
    fun getLandaRaMgr() = instance.getHelper()
    fun getAudioProvider() = instance.audioProvider
    fun getCardManager() = instance.sessionState
    fun getPageRepository() = instance.pageRepository
    fun getCardWordRelationMgr() = instance.cardWordRelationMgr
    fun getClickMagickService() = instance.clickMagickService
    fun getInfoStore() = instance.infoStore
    fun getCoreDatabase() = instance.navigator
    fun getReviewScheduler2() = instance.reviewScheduler2
    fun getDeconjugationRepository() = instance.deconjugationRepository
    fun getDeeplTranslator() = instance.deeplTranslator
    fun getFactory() = instance.componentFactory
    fun getEnhancedTokenProcessor() = instance.enhancedTokenProcessor
    fun getJsonApiHolder() = instance.jsonApiHolder
}
