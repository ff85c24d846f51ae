package app.observer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class EventBus {

    public static final EventBus instance = new EventBus();

    private EventBus() {
    }

    private static final MutableSharedFlow<Object> replayBuffer;

    static {
        // This static block runs before the eventFlow initializer below; by textual order,
        // replayBuffer is set before FlowKt.asSharedFlow reads it.
        replayBuffer = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);
    }

    private static final SharedFlow<Object> eventFlow = FlowKt.asSharedFlow(replayBuffer);

    public final SharedFlow<Object> getEventFlow() {
        return eventFlow;
    }

    public final Object emit(Object command, Continuation<? super Unit> cont) {
        Object emit = replayBuffer.emit(command, cont);

        // The value equal to COROUTINE_SUSPENDED is passed through unchanged; any other result of emit
        // becomes Unit.INSTANCE.
        if (emit == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return emit;
        } else {
            return Unit.INSTANCE;
        }
    }
}
