package ocr;

import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzun;

import sdk.ComponentContainer;
import sdk.ComponentFactory;
import text.RecognitionOptions;

public final class TextRecognizerProvider extends ComponentFactory {
    private final ComponentContainer container;

    public TextRecognizerProvider(ComponentContainer container) {
        this.container = container;
    }

    @Override
    protected final Object create(Object o) {
        RecognitionOptions textRecognizerOptions = (RecognitionOptions) o;
        // The same logger goes to both the chosen backend and the implementation.
        zzuc zzb = zzun.zzb(textRecognizerOptions.getLoggingLibraryName());
        ComponentContainer container = this.container;
        boolean enabled = TextRecognizerImpl.enabled;
        Context context = container.getContext();
        // The thin model on Play services below 204700000 uses ScreenMode. Thick options, and
        // newer versions, always use PlayerAction.
        TextRecognizer recognizer = playservices.PlayServices.getInstance().getVersion(context) < 204700000 && !textRecognizerOptions.isThick() ? new ScreenMode(context) : new PlayerAction(context, textRecognizerOptions, zzb);
        return new TextRecognizerImpl(zzb, recognizer, textRecognizerOptions);
    }
}
