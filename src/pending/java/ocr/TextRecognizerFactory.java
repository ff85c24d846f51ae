package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzun;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;

public final class TextRecognizerFactory {
    private final TextRecognizerProvider recognizerProvider;
    private final ExecutorSelector dependencyProvider;

    TextRecognizerFactory(TextRecognizerProvider recognizerProvider, ExecutorSelector dependencyProvider) {
        this.recognizerProvider = recognizerProvider;
        this.dependencyProvider = dependencyProvider;
    }

    /**
     * Builds a new OnDeviceTextRecognizer on every call. Its implementation comes from the
     * provider for these options, its executor from ExecutorSelector, and its logger from the
     * logging library name.
     */
    public final TextRecognizer create(TextRecognizerOptionsInterface options) {
        LazyInstanceMap provider = this.recognizerProvider;
        return new OnDeviceTextRecognizer((TextRecognizerTaskWithResource) provider.get(options), dependencyProvider.getExecutorToUse(options.getExecutor()), zzun.zzb(options.getLoggingLibraryName()), options);
    }
}
