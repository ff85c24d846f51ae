/*
 * Holds one TextRecognizerTaskWithResource and forwards each process call to its zzd method, after
 * narrowing the untyped input to zzes.
 */
package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzes;
import com.google.android.gms.internal.mlkit_vision_text_common.zznw;
import com.google.android.gms.internal.mlkit_vision_text_common.zztr;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;

public final class RecognizerWrapper {
    /**
     * Public and final, so callers can reach the wrapped task directly as well as through process.
     */
    public final TextRecognizerTaskWithResource recognizer;

    public RecognizerWrapper(TextRecognizerTaskWithResource recognizer) {
        this.recognizer = recognizer;
    }

    /**
     * Input must be a zzes, otherwise the cast throws ClassCastException.
     */
    public final zztr process(Object input, int i, zznw zznw) {
        // The int and zznw arguments pass through unchanged.
        return this.recognizer.zzd((zzes) input, i, zznw);
    }
}
