package di.providers;

import fb.d_2;
import fb.g_2;

/**
 * Every call wraps the container's yd.a_2 in a new yd.b_2.
 */
public final class WrapperProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return new yd.b_2(
                (yd.a_2) container.a(yd.a_2.class)
        );
    }
}
