/*
 * Component factory that builds a new TextRecognizerFactory on each create call from two
 * dependencies resolved out of the container: the TextRecognizerProvider and the ExecutorSelector.
 */
package ocr;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;

/**
 * The factory needs both the resolved TextRecognizerProvider and the resolved DependencyProvider.
 */
public final class RecognizerFactoryRegistrar implements ComponentFactory {
    public RecognizerFactoryRegistrar() {
    }

    @Override
    public final Object create(ComponentContainer resolver) {
        // The casts assume the container returns instances of the requested classes; otherwise a
        // ClassCastException is thrown.
        return new TextRecognizerFactory((TextRecognizerProvider) resolver.get(TextRecognizerProvider.class), (ExecutorSelector) resolver.get(ExecutorSelector.class));
    }
}
