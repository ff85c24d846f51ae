package ocr;

import components.ComponentRegistrar;
import components.ComponentResolver;
import sdk.ComponentContainer;

/**
 * Builds TextRecognizerProvider from the resolved ComponentContainer, which supplies the Context.
 */
public final class RecognizerProviderRegistrar implements ComponentRegistrar {
    public RecognizerProviderRegistrar() {
    }

    @Override
    public final Object create(ComponentResolver resolver) {
        return new TextRecognizerProvider((ComponentContainer) resolver.get(ComponentContainer.class));
    }
}
