/*
 * Turns a TextRecognizerOptionsInterface key into a TextRecognizerTaskWithResource, choosing a
 * backend from the installed Play services version and the thick-client flag.
 * TextRecognizerFactory supplies the options as the key through get. Each create call builds the
 * logger first, then the backend, then the task that wraps both.
 */
package ocr;

import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzun;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;
import com.google.mlkit.vision.text.internal.zzd;
import com.google.mlkit.vision.text.internal.zze;

public final class TextRecognizerProvider extends LazyInstanceMap {
    /**
     * Read only inside create, so the application Context is fetched when an implementation is
     * built rather than at construction.
     */
    private final MlKitContext container;

    public TextRecognizerProvider(MlKitContext container) {
        this.container = container;
    }

    @Override
    protected final Object create(Object o) {
        // A key of any other type makes this cast throw ClassCastException.
        TextRecognizerOptionsInterface textRecognizerOptions = (TextRecognizerOptionsInterface) o;
        // The same logger goes to both the chosen backend and the implementation.
        zzuc zzb = zzun.zzb(textRecognizerOptions.getLoggingLibraryName());
        MlKitContext container = this.container;
        boolean enabled = TextRecognizerTaskWithResource.zza;
        // The same Context serves both the version check and the backend constructor.
        Context context = container.getApplicationContext();
        // The thin model on Play services below 204700000 uses zze. Thick options, and
        // newer versions, always use zzd.
        TextRecognizer recognizer = GoogleApiAvailabilityLight.getInstance().getApkVersion(context) < 204700000 && !textRecognizerOptions.getIsThickClient() ? new zze(context) : new zzd(context, textRecognizerOptions, zzb);
        // The task receives the same options and logger as a zzd backend, so both log under one
        // library name.
        return new TextRecognizerTaskWithResource(zzb, recognizer, textRecognizerOptions);
    }
}
