package ocr;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

/**
 * Contract for recognizers chosen by TextRecognizerProvider. Failures surface as
 * MlKitException.
 */
interface TextRecognizer {
    Text recognize(InputImage image) throws MlKitException;

    void ensureLoaded() throws MlKitException;

    void close();
}
