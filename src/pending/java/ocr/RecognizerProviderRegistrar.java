/*
 * Component factory that wraps the container's MlKitContext in a new TextRecognizerProvider on
 * each create call.
 */
package ocr;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/**
 * Builds TextRecognizerProvider from the resolved MlKitContext, which supplies the Context.
 */
public final class RecognizerProviderRegistrar implements ComponentFactory {
    public RecognizerProviderRegistrar() {
    }

    @Override
    public final Object create(ComponentContainer resolver) {
        // The provider only reads the application Context from this MlKitContext later, when it
        // builds an implementation.
        return new TextRecognizerProvider((MlKitContext) resolver.get(MlKitContext.class));
    }
}
