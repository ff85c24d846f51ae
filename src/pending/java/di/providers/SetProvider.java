package di.providers;

import fb.d_2;
import fb.g_2;

import java.util.Set;

/**
 * Whatever set container.e yields for xd.c_2.a_2 goes into a new xd.c_2.
 */
public final class SetProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        Set set = container.e(xd.c_2.a_2.class);
        return new xd.c_2(set);
    }
}
