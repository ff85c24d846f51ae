/*
 * Runs text recognition by handing each image to MobileVisionBase, which executes the supplied
 * TextRecognizerTaskWithResource on the supplied executor. Construction also reports one creation
 * event through the given zzuc, built from the options' thick-client flag and logging language.
 * Afterwards the options are read only by getOptionalFeatures, which returns the Feature array
 * that TextOptionalModuleUtils.zza derives from them.
 */
package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzot;
import com.google.android.gms.internal.mlkit_vision_text_common.zzov;
import com.google.android.gms.internal.mlkit_vision_text_common.zzow;
import com.google.android.gms.internal.mlkit_vision_text_common.zzrx;
import com.google.android.gms.internal.mlkit_vision_text_common.zzsa;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuf;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.Feature;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.internal.LoggingUtils;
import com.google.mlkit.vision.text.internal.TextOptionalModuleUtils;
import com.google.mlkit.vision.text.internal.TextRecognizerTaskWithResource;

import java.util.concurrent.Executor;

/**
 * Public recognizer that runs recognition through MobileVisionBase on the given executor, and logs its
 * own creation.
 */
public final class OnDeviceTextRecognizer extends MobileVisionBase implements TextRecognizer {
    /**
     * Kept only for getOptionalFeatures; the constructor reads everything else straight from its
     * parameter.
     */
    private final TextRecognizerOptionsInterface options;

    /**
     * Package-private; TextRecognizerFactory.create builds a new instance on each call.
     */
    OnDeviceTextRecognizer(TextRecognizerTaskWithResource textRecognizerImpl, Executor executor, zzuc zzuc1, TextRecognizerOptionsInterface textRecognizerOptions) {
        super(textRecognizerImpl, executor);
        this.options = textRecognizerOptions;
        // Every construction sends one ON_DEVICE_TEXT_CREATE event. The event records thick or
        // thin, and the language option mapped by LoggingUtils.zza.
        zzow m2 = new zzow();
        m2.zze(textRecognizerOptions.getIsThickClient() ? zzot.zzc : zzot.zzb);
        zzrx zzrxVar = new zzrx();
        zzsa zzsaVar = new zzsa();
        zzsaVar.zza(LoggingUtils.zza(textRecognizerOptions.getLoggingLanguageOption()));
        zzrxVar.zze(zzsaVar.zzc());
        m2.zzh(zzrxVar.zzf());
        zzuc1.zzd(zzuf.zzg(m2, 1), zzov.zzg);
    }

    @Override
    public final Feature[] getOptionalFeatures() {
        return TextOptionalModuleUtils.zza(this.options);
    }

    @Override
    public final Task process(InputImage inputImage) {
        // Adds nothing to processBase; threading and the returned Task come entirely from
        // MobileVisionBase.
        return super.processBase(inputImage);
    }
}
