/*
 * Component factory that creates a ModelFileHelper for the MlKitContext resolved with
 * container.get; MlKitContext must be registered in the same container, and the cast assumes get
 * returns that type.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

/**
 * Each call builds a new ModelFileHelper around the container's MlKitContext.
 */
public final class ContextBoundProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        return new ModelFileHelper(
                (MlKitContext) container.get(MlKitContext.class)
        );
    }
}
