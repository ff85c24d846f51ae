/*
 * Holds the app's shared services in one coroutine scope and hands itself to each service as its
 * owner. A few services are built during construction, in declaration order. Most are lazy and
 * built on first access, and getHelper builds one more on demand. Subclasses supply fileSyncer.
 * Coroutines launched here run under a supervisor job, so one failing child does not cancel the
 * others, and their uncaught errors go to ErrorHandler.
 */
package app.sync

import app.observer.JsonApiHolder
import app.review.ReviewRepository
import app.trial.FreeTrialManager
import landara.LandaRaMgr
import cache.LocalCache
import cloudservice.ClickMagickMgr
import cloudservice.DeeplTranslator
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import quatalio.DeconjugationRepository
import quatalio.QuataLioDownloader
import quatalio.QuataLioManager
import factory.ComponentFactory
import index.ContentIndex

abstract class ComponentScope constructor(platformContext: PlatformContext) : CoroutineScope {
  /**
   * The name comes from the runtime subclass, or is empty when that class has no simple name, such
   * as an anonymous object.
   */
  override val coroutineContext: CoroutineContext =
    SupervisorJob() + CoroutineName(this::class.simpleName ?: "") + ErrorHandler

  val store: NetworkConnectivityMonitor = NetworkConnectivityMonitor(platformContext)
  /**
   * Built inside the base constructor before any lazy delegate below is assigned and before a
   * subclass sets fileSyncer, so neither this nor store may read those while being constructed.
   */
  val navigator: CoreDatabase = CoreDatabase(this, platformContext)
  /**
   * Kotlin's default lazy is synchronized, so each of these initializers runs at most once even
   * under concurrent first access.
   */
  val accountManager: AccountManager by lazy {
    AccountManager(this, platformContext)
  }
  val preferenceStore: PreferenceStore by lazy {
    PreferenceStore(this)
  }
  val deconjugationCache: DeconjugationCache by lazy {
    DeconjugationCache(this)
  }
  val cardUpdater: CardUpdater by lazy {
    CardUpdater(this)
  }

  val coreService: CoreService by lazy {
    CoreService(this)
  }

  val sessionState: CardManager by lazy {
    CardManager(this)
  }
  abstract val fileSyncer: FileSyncer
  private val remoteFileSyncer: FileSyncer by lazy {
    RemoteFileSyncer(this)
  }
  val srsRepository: SrsRepository by lazy {
    SrsRepository(this)
  }
  val audioProvider: AudioProvider by lazy {
    AudioProvider(this)
  }
  val paymentMgr: PaymentMgr by lazy {
    PaymentMgr(this)
  }
  val localCache: LocalCache by lazy {
    LocalCache(this)
  }
  val componentFactory: ComponentFactory by lazy {
    ComponentFactory(this)
  }
  val parsingMgr: ParsingMgr by lazy {
    ParsingMgr(platformContext, this)
  }
  val quataLioManager: QuataLioManager by lazy {
    QuataLioManager(this, platformContext)
  }
  val quataLioDownloader: QuataLioDownloader by lazy {
    QuataLioDownloader(this)
  }
  val contentIndex: ContentIndex by lazy {
    ContentIndex(this)
  }
  val freeTrialManager: FreeTrialManager by lazy {
    FreeTrialManager(this)
  }
  val deeplTranslator: DeeplTranslator by lazy {
    DeeplTranslator(this)
  }
  val deconjugationRepository: DeconjugationRepository by lazy {
    DeconjugationRepository(this)
  }
  val enhancedTokenProcessor: EnhancedTokenProcessor by lazy {
    EnhancedTokenProcessor(this)
  }
  val learningMaterialManager: LearningMaterialManager by lazy {
    LearningMaterialManager(this)
  }
  val reviewRepository: ReviewRepository by lazy {
    ReviewRepository(this)
  }
  val cardWordRelationMgr: CardWordRelationMgr by lazy {
    CardWordRelationMgr(this)
  }
  val clickMagickService: ClickMagickMgr by lazy {
    ClickMagickMgr(this)
  }
  val legacyMigrationMgr: LegacyMigrationManager by lazy {
    LegacyMigrationManager(this)
  }
  val reviewScheduler: ReviewScheduler by lazy {
    ReviewScheduler(this)
  }
  val pageRepository: PageRepository by lazy {
    PageRepository(this)
  }
  val infoStore: InfoStore by lazy {
    InfoStore(this)
  }
  val reviewScheduler2: ReviewScheduler2 by lazy {
    ReviewScheduler2(this)
  }
  val rpcDispatcher: RpcDispatcher = RpcDispatcher(this, platformContext)
  /**
   * Must stay after rpcDispatcher, since swapping the two lines would pass it a still-null field.
   */
  val jsonApiHolder = JsonApiHolder(rpcDispatcher)

  /**
   * Declared after the fields above, so all of them are assigned when Syncer receives this.
   */
  val syncer: Syncer = Syncer(this)

  // Created on first use; not synchronized.
  private var helper: LandaRaMgr? = null
  /**
   * Two threads calling this at the same time may each build a separate LandaRaMgr.
   */
  fun getHelper(): LandaRaMgr {
    // Reads the field once, so the check and the return use the same value.
    val existing = helper
    if (existing != null) return existing
    val new = LandaRaMgr(this)
    helper = new
    return new
  }

  // Prints uncaught coroutine exceptions instead of propagating them.
  object ErrorHandler : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(
      context: CoroutineContext,
      exception: Throwable,
    ) {
      // Only reached for exceptions that no coroutine handled itself. Nothing is rethrown.
      exception.printStackTrace()
    }
  }
}
