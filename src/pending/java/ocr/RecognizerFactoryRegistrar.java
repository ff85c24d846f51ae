package ocr;

import components.ComponentRegistrar;
import components.ComponentResolver;
import sdk.DependencyProvider;

/**
 * The factory needs both the resolved TextRecognizerProvider and the resolved DependencyProvider.
 */
public final class RecognizerFactoryRegistrar implements ComponentRegistrar {
    public RecognizerFactoryRegistrar() {
    }

    @Override
    public final Object create(ComponentResolver resolver) {
        return new TextRecognizerFactory((TextRecognizerProvider) resolver.get(TextRecognizerProvider.class), (DependencyProvider) resolver.get(DependencyProvider.class));
    }
}
