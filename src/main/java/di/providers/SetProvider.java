/*
 * Component factory that gathers every RemoteModelManagerRegistration contributed to the
 * container, including the kind BindingProvider creates, and passes that set to
 * RemoteModelManager.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import com.google.mlkit.common.model.RemoteModelManager;

import java.util.Set;

/**
 * Whatever set container.setOf yields for RemoteModelManagerRegistration goes into a new
 * RemoteModelManager.
 */
public final class SetProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        Set set = container.setOf(RemoteModelManager.RemoteModelManagerRegistration.class);
        // Each call builds a new manager over the set as returned.
        return new RemoteModelManager(set);
    }
}
