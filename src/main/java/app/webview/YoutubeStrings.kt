package app.webview

import app.R

/** Drawable resources of the OCR screen's floating buttons (app/ocr/OcrScreen). */
object YoutubeStrings {
    @JvmField val reselectIcon: Int = R.drawable.ic_reselect
    @JvmField val closeIcon: Int = R.drawable.ic_close
}
