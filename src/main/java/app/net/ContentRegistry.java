package app.net;

import io.ktor.events.EventDefinition;

/**
 * Five distinct EventDefinition objects are created once at class load. Each getter always returns the same
 * object for its slot.
 */
public abstract class ContentRegistry {

    private static final EventDefinition first = new EventDefinition();
    private static final EventDefinition second = new EventDefinition();
    private static final EventDefinition third = new EventDefinition();
    private static final EventDefinition fourth = new EventDefinition();
    private static final EventDefinition fifth = new EventDefinition();

    public static final EventDefinition getFirst() {
        return first;
    }

    public static final EventDefinition getSecond() {
        return second;
    }

    public static final EventDefinition getFifth() {
        return fifth;
    }

    public static final EventDefinition getFourth() {
        return fourth;
    }

    public static final EventDefinition getThird() {
        return third;
    }
}
