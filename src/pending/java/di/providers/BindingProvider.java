package di.providers;

import fb.d_2;
import fb.g_2;

/**
 * Produces an xd.c_2.a_2, the element type SetProvider requests through container.e.
 */
public final class BindingProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return new xd.c_2.a_2(
                xd.a_2.class,
                container.b(wd.a_2.class)
        );
    }
}
