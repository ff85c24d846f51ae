/*
 * Component factory that resolves MlKitContext from the container and passes it to a new zzg, so
 * MlKitContext must be registered in that same container.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/**
 * Each call builds a new zzg around the container's MlKitContext.
 */
public final class ContextManagerProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        return new zzg(
                (MlKitContext) container.get(MlKitContext.class)
        );
    }
}
