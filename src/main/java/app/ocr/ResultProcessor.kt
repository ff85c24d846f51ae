package app.ocr

import com.google.mlkit.vision.text.Text

/** Turns ML Kit's recognised blocks into the text for one language (the processors beside this file). */
interface ResultProcessor {
    suspend fun process(result: Text): Any?
}
