package app.net;

import app.request.a_2;

/**
 * Five distinct a_2 objects are created once at class load. Each getter always returns the same
 * object for its slot.
 */
public abstract class ContentRegistry {

    private static final a_2 first = new a_2();
    private static final a_2 second = new a_2();
    private static final a_2 third = new a_2();
    private static final a_2 fourth = new a_2();
    private static final a_2 fifth = new a_2();

    public static final a_2 getFirst() {
        return first;
    }

    public static final a_2 getSecond() {
        return second;
    }

    public static final a_2 getFifth() {
        return fifth;
    }

    public static final a_2 getFourth() {
        return fourth;
    }

    public static final a_2 getThird() {
        return third;
    }
}
