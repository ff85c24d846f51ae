/*
 * Component factory that turns the container's Cleaner into a CloseGuard.Factory; a Cleaner
 * component must be registered for container.get to resolve it.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;

/**
 * Every call wraps the container's Cleaner in a new CloseGuard.Factory.
 */
public final class WrapperProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        return new CloseGuard.Factory(
                (Cleaner) container.get(Cleaner.class)
        );
    }
}
