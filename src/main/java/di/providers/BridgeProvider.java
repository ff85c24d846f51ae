/*
 * Component factory that hands ExecutorSelector the container's Provider for MlKitThreadPool,
 * unlike the factories here that resolve their dependency with container.get.
 */
package di.providers;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

/**
 * Builds ExecutorSelector from container.getProvider(MlKitThreadPool.class), with no cast applied.
 */
public final class BridgeProvider implements ComponentFactory {

    @Override
    public final Object create(ComponentContainer container) {
        // Each call builds a new selector around that provider.
        return new ExecutorSelector(
                container.getProvider(MlKitThreadPool.class)
        );
    }
}
