/*
 * Builds a ui.f_2 from map entries: fromObjectMap converts each value into an aj.j_2 based on its
 * runtime type, then fromStringMap normalizes each key with ui.b_2.a and feeds the entry through a
 * j_2 builder whose t() yields the result. fromFile wraps one byte array as a single-entry map
 * keyed "file." plus the name, then calls b with that key.
 */
package app.asset;

import aj.w_2;
import aj.y_2;

import java.util.LinkedHashMap;
import java.util.Map;

import kj.b0_2;

import lj.t0_2;

import app.asset.j_2;

import xi.c_2;
import xi.v_2;

public abstract class ConfigFactory {

    public static final ui.f_2 fromStringMap(Map m, boolean strict) {

        j_2 builder = new j_2(strict);

        for (Object element : m.entrySet()) {
            Map.Entry it = (Map.Entry) element;

            String normalized = ui.b_2.a((String) it.getKey());
            aj.j_2 value = (aj.j_2) it.getValue();

            // Every entry runs the same C, g, r, F chain, with g and r taking parts of the one
            // normalized key, so entries reach the builder in the map's iteration order.
            builder
                    .C()
                    .g(ui.c_2.d(normalized), true)
                    .r(ui.c_2.c(normalized), false)
                    .F(value);
        }

        return builder.t();
    }

    public static final ui.f_2 fromObjectMap(Map values,
                                             boolean strict,
                                             c_2 encoding) {

        Map map = new LinkedHashMap(t0_2.d(values.size()));

        for (Object element : values.entrySet()) {
            Map.Entry it = (Map.Entry) element;

            Object key = it.getKey();
            Object value = it.getValue();

            // Checks run in order: w_2, then byte[], then String, then any other object through
            // toString; a null value reaches toString and throws NullPointerException.
            map.put(
                    key,
                    (value instanceof w_2) ? aj.l_2.K((w_2) value) : (value instanceof byte[]) ? y_2.f((byte[]) value, null, 1, null) : (value instanceof String) ? y_2.d((String) value, encoding) : y_2.f(xi.d_2.d(value.toString(), encoding, 0, 0, 6, null), null, 1, null)
            );
        }

        return fromStringMap(
                map,
                strict
        );
    }

    public static ui.f_2 fromObjectMap(Map m, boolean strict, c_2 encoding, int flags, Object unused) {
        // Bit 1 swaps in an empty LinkedHashMap, bit 2 forces strict to true, and bit 4 uses
        // v_2.a() for encoding; fromFile's flags 6 keep its map but force strict and the default
        // encoding.
        return fromObjectMap(
                (flags & 1) != 0 ? new LinkedHashMap() : m,
                (flags & 2) != 0 ? true : strict,
                (flags & 4) != 0 ? v_2.a() : encoding
        );
    }

    public static final ui.f_2 fromFile(byte[] bytes, String fileName) {
        return fromObjectMap(
                t0_2.e(b0_2.a(
                        "file." + fileName,
                        bytes)
                ),
                false,
                null,
                6,
                null
        ).b("file." + fileName);
    }


}
