package di.providers;

import fb.d_2;
import fb.g_2;
import yd.i_2;

/**
 * Each call builds a new wd.a_2 around the container's i_2.
 */
public final class ContextManagerProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return new wd.a_2(
                (i_2) container.a(i_2.class)
        );
    }
}
