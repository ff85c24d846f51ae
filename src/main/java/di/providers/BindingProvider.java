/*
 * Component factory that registers CustomRemoteModel with the remote model manager by pairing that
 * class with the container's Provider for zzg, instead of a zzg resolved while this factory runs.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.inject.Provider;
import com.google.mlkit.common.internal.model.zzg;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager;

/**
 * Produces a RemoteModelManagerRegistration, the element type SetProvider requests through
 * container.setOf.
 */
public final class BindingProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        // The cast narrows the getProvider result to the Provider type that the registration
        // constructor takes.
        return new RemoteModelManager.RemoteModelManagerRegistration(
                CustomRemoteModel.class,
                (Provider) container.getProvider(zzg.class)
        );
    }
}
