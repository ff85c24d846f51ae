package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzun;

import sdk.ComponentFactory;
import sdk.DependencyProvider;
import text.RecognitionOptions;
import text.Recognizer;

public final class TextRecognizerFactory {
    private final TextRecognizerProvider recognizerProvider;
    private final DependencyProvider dependencyProvider;

    TextRecognizerFactory(TextRecognizerProvider recognizerProvider, DependencyProvider dependencyProvider) {
        this.recognizerProvider = recognizerProvider;
        this.dependencyProvider = dependencyProvider;
    }

    /**
     * Builds a new OnDeviceTextRecognizer on every call. Its implementation comes from the
     * provider for these options, its executor from DependencyProvider, and its logger from the
     * logging library name.
     */
    public final Recognizer create(RecognitionOptions options) {
        ComponentFactory provider = this.recognizerProvider;
        return new OnDeviceTextRecognizer((TextRecognizerImpl) provider.get(options), dependencyProvider.selectExecutor(options.getExecutor()), zzun.zzb(options.getLoggingLibraryName()), options);
    }
}
