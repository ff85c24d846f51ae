package app.auth

import app.observer.EventBus
import app.observer.EventCallback
import app.sync.Language
import app.user.toLanguage
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

class SettingsRepository {
    inner class BooleanCastFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            // Every value becomes Result.success; a failure in source is thrown to the collector,
            // never emitted as Result.failure.
            source.collect(BooleanCastForwarder(collector))
        }

        private inner class BooleanCastForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    /**
     * Behaves exactly like BooleanCastFlow: each value is wrapped in Result.success.
     */
    inner class BooleanTapFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanTapForwarder(collector))
        }

        private inner class BooleanTapForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    inner class BooleanRelayFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanRelayForwarder(collector))
        }

        private inner class BooleanRelayForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    inner class BooleanPassthroughFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanPassthroughForwarder(collector))
        }

        private inner class BooleanPassthroughForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    /**
     * Same wrapping for Long values; failures from source propagate as exceptions.
     */
    inner class LongFlowWrapper(private val source: Flow<Long>) : Flow<Result<Long>> {
        override suspend fun collect(collector: FlowCollector<Result<Long>>) {
            source.collect(LongResultForwarder(collector))
        }

        private inner class LongResultForwarder(private val collector: FlowCollector<Result<Long>>) :
            FlowCollector<Long> {
            override suspend fun emit(value: Long) {
                collector.emit(Result.success(value))
            }
        }
    }

    private inner class EnumValuesFlow : Flow<Result<List<Language>>> {
        override suspend fun collect(collector: FlowCollector<Result<List<Language>>>) {
            // Emits a single list in Language.values() declaration order, then completes.
            val languages = Language.values().map { source -> source.toLanguage() }.toList()
            collector.emit(Result.success(languages))
        }
    }

    // Runs the suspending function for each event and sends its result into the producer's channel.
    private inner class LaunchingInvoker(
        private val scope: ProducerScope<Any>,
        private val function: suspend (Any) -> Any
    ) : EventCallback {
        override fun invoke(event: Any) {
            scope.launch {
                // Each event runs in its own coroutine, so results can be sent out of event order;
                // trySend never suspends and drops a result when the channel is full or closed.
                scope.trySend(function(event))
            }
        }
    }

    private inner class ScopedCollectSuspend(private val callback: EventCallback) {
        suspend fun collectIn(scope: CoroutineScope) {
            EventBus.instance.eventFlow
                .transform { source ->
                    source.let {
                        // Every event is re-emitted unchanged; nothing is filtered.
                        emit(source)
                    }
                }
                .collect(ScopedCollector(scope, callback))
        }

        private inner class ScopedCollector(
            private val scope: CoroutineScope,
            private val callback: EventCallback
        ) : FlowCollector<Any> {
            override suspend fun emit(value: Any) {
                // Throws CancellationException once the scope is cancelled, which ends collection
                // and keeps the callback from seeing events after cancellation.
                scope.coroutineContext.ensureActive()
                callback.invoke(value)
            }
        }
    }

    private inner class RethrowingExceptionHandler(key: CoroutineExceptionHandler.Key) :
        CoroutineExceptionHandler,
        AbstractCoroutineContextElement(key) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Rethrows instead of absorbing the failure, so the exception leaves handleException
            // unchanged rather than being handled here.
            throw exception
        }
    }
}
