/*
 * Implements zzub by building a fresh zztr on every zza call from two final values fixed at
 * construction: the thick flag picks the order type, and the stored zzou options pass through a
 * zzru builder. Nothing is cached, so each call returns a new object.
 */
package ocr;

import com.google.android.gms.internal.mlkit_vision_text_common.zzot;
import com.google.android.gms.internal.mlkit_vision_text_common.zzou;
import com.google.android.gms.internal.mlkit_vision_text_common.zzow;
import com.google.android.gms.internal.mlkit_vision_text_common.zzru;
import com.google.android.gms.internal.mlkit_vision_text_common.zztr;
import com.google.android.gms.internal.mlkit_vision_text_common.zzub;
import com.google.android.gms.internal.mlkit_vision_text_common.zzuf;

public final class StrokeOptionsFactory implements zzub {
    public final boolean thick;
    public final zzou options;

    public StrokeOptionsFactory(boolean thick, zzou options) {
        this.thick = thick;
        this.options = options;
    }

    @Override
    public final zztr zza() {
        zzow zzowVar = new zzow();
        zzot orderType;
        // The thick flag alone decides the order type, zzc (TYPE_THICK) or zzb (TYPE_THIN).
        if (this.thick) {
            orderType = zzot.zzc;
        } else {
            orderType = zzot.zzb;
        }
        zzou options = this.options;
        zzowVar.zze(orderType);
        // The options reach zzowVar only as the value built by zzru.zzc, not as the raw zzou.
        zzru zzruVar = new zzru();
        zzruVar.zzb(options);
        zzowVar.zzg(zzruVar.zzc());
        return zzuf.zzf(zzowVar);
    }
}
