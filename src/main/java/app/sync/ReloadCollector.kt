package app.sync

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the syncer whenever the observed flow emits. */
internal class ReloadCollector(private val syncer: Syncer) : FlowCollector<Unit> {

  /**
   * The event value is ignored, so every emission of any kind triggers a full reload.
   */
  override suspend fun emit(value: Unit) {
    syncer.reload()
  }
}
