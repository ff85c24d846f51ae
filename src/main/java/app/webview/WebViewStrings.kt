package app.webview

import app.R

/** String resources of the OCR screen (app/ocr/OcrScreen). */
object WebViewStrings {
    val selectAllLabel: Int = R.string.select_all_label
    val ocrHint: Int = R.string.ocr_hint
}
