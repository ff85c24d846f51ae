/*
 * Supplies a Cleaner to the component container, the type that WrapperProvider later looks up with
 * container.get.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.Cleaner;

/**
 * No container lookup; returns whatever Cleaner.create() gives.
 */
public final class StaticInstanceProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        return Cleaner.create();
    }
}
