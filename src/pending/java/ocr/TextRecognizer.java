package ocr;

import errors.TextRecognitionException;
import image.InputImage;
import text.TextRecognitionResult;

/**
 * Contract for recognizers chosen by TextRecognizerProvider. Failures surface as
 * TextRecognitionException.
 */
interface TextRecognizer {
    TextRecognitionResult recognize(InputImage image) throws TextRecognitionException;

    void ensureLoaded() throws TextRecognitionException;

    void close();
}
