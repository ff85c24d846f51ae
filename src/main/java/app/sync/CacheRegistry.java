/*
 * Process-wide, insertion-ordered map of DatabaseParser instances; getCache returns the live map,
 * not a copy.
 */
package app.sync;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CacheRegistry {
    private static final Map<String, app.parser.DatabaseParser> cache = new LinkedHashMap<>();

    public static final Map<String, app.parser.DatabaseParser> getCache() {
        return cache;
    }
}
