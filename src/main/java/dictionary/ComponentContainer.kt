package dictionary

/** An OCR result sent to the dictionary page (OCR_SET_TEXT): the text read, its language code, the image (base64) and its file name. */
class ComponentContainer(val text: String, val language: String, val image: String, val fileName: String)
