package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzot;
import com.google.android.gms.internal.mlkit_vision_text_common.zzov;
import com.google.android.gms.internal.mlkit_vision_text_common.zzow;
import com.google.android.gms.internal.mlkit_vision_text_common.zzrx;
import com.google.android.gms.internal.mlkit_vision_text_common.zzsa;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuf;
import com.google.android.gms.tasks.Task;

import image.InputImage;
import playservices.Feature;
import text.RecognitionOptions;
import text.Recognizer;
import vision.TaskRunner;

import java.util.concurrent.Executor;

/**
 * Public recognizer that runs recognition through TaskRunner on the given executor, and logs its
 * own creation.
 */
public final class OnDeviceTextRecognizer extends TaskRunner implements Recognizer {
    private final RecognitionOptions options;

    OnDeviceTextRecognizer(TextRecognizerImpl textRecognizerImpl, Executor executor, zzuc zzuc1, RecognitionOptions textRecognizerOptions) {
        super(textRecognizerImpl, executor);
        this.options = textRecognizerOptions;
        // Every construction sends one ON_DEVICE_TEXT_CREATE event. The event records thick or
        // thin, and the language option mapped by OptionsMapper.toLogValue.
        zzow m2 = new zzow();
        m2.zze(textRecognizerOptions.isThick() ? zzot.TYPE_THICK : zzot.TYPE_THIN);
        zzrx zzrxVar = new zzrx();
        zzsa zzsaVar = new zzsa();
        zzsaVar.zza(OptionsMapper.toLogValue(textRecognizerOptions.getLanguageOption()));
        zzrxVar.zze(zzsaVar.zzc());
        m2.zzh(zzrxVar.zzf());
        zzuc1.zzd(zzuf.zzg(m2, 1), zzov.ON_DEVICE_TEXT_CREATE);
    }

    @Override
    public final Feature[] getFeatures() {
        // The required features depend only on the options given at construction.
        return TrieCursor.requiredFeatures(this.options);
    }

    @Override
    public final Task process(InputImage inputImage) {
        // Work runs on the executor passed to the constructor.
        return super.runTask(inputImage);
    }
}
