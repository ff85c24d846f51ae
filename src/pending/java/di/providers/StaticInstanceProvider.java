package di.providers;

import fb.d_2;
import fb.g_2;

/**
 * No container lookup; returns whatever yd.a_2.a() gives.
 */
public final class StaticInstanceProvider implements g_2 {

    @Override
    public final Object a(d_2 container) {
        return yd.a_2.a();
    }
}
