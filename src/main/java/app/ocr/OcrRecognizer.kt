package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.text.ImageTextRecognizer
import com.google.mlkit.vision.text.TextRecognizer
import kotlinx.coroutines.tasks.await

/**
 * The text of an OCR crop as the dictionary panel gets it: the recognizer client reads the crop,
 * and the processor for [language] (an app language code) turns the blocks it found into text.
 */
suspend fun recognizeText(client: TextRecognizer, crop: Bitmap, language: String): String =
    resultProcessorFor(language).process(client.process(crop, 0).await()).toString()

/** Japanese, Korean and Chinese (also Cantonese) have rules of their own; other languages join their lines with spaces. */
fun resultProcessorFor(language: String): ResultProcessor = when (language) {
    "ja" -> JapaneseResultProcessor()
    "ko" -> HangulResultProcessor()
    "zh", "yue" -> OcrProcessor()
    else -> SpaceJoinResultProcessor()
}

/**
 * The recognizer client for the image at [uri]. ML Kit's own (TextRecognition.getClient) runs on
 * Google Play services' native pipeline, which this build cannot load, so the stand-in answers.
 */
fun textRecognizerFor(context: Context, uri: Uri): TextRecognizer = ImageTextRecognizer(context, uri)
