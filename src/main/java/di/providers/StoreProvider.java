package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

/**
 * Ignores the container; every call returns a fresh MlKitThreadPool.
 */
public final class StoreProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        return new MlKitThreadPool();
    }
}
