package app.sync

import kotlinx.coroutines.flow.FlowCollector

/** Runs a push for each sync request the syncer's request flow emits (true: an automatic one). */
internal class SyncEmitter(private val syncer: Syncer) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    syncer.pushSync(value)
  }
}
