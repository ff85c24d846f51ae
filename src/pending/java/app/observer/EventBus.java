package app.observer;

import kj.m0_2;

import xm.a0_2;
import xm.f0_2;
import xm.h0_2;
import xm.i_2;

public final class EventBus {

    public static final EventBus instance = new EventBus();

    private EventBus() {
    }

    private static final a0_2 replayBuffer;

    static {
        // This static block runs before the eventFlow initializer below; by textual order,
        // replayBuffer is set before i_2.b reads it.
        replayBuffer = h0_2.b(0, 0, null, 7, null);
    }

    private static final f0_2 eventFlow = i_2.b(replayBuffer);

    public final f0_2 getEventFlow() {
        return eventFlow;
    }

    public final Object emit(Object command, pj.e_2 cont) {
        Object emit = replayBuffer.b(command, cont);

        // The value equal to qj.b_2.h() is passed through unchanged; any other result of b becomes
        // m0_2.a.
        if (emit == qj.b_2.h()) {
            return emit;
        } else {
            return m0_2.a;
        }
    }
}
