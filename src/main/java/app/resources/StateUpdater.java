/*
 * Callback given a value together with the old and the new state maps.
 */
package app.resources;

import java.util.Map;

public interface StateUpdater {
    void update(Object value, Map oldState, Map newState);
}
