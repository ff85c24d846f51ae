package dictionary

import androidx.lifecycle.ViewModel
import app.bridge.SrsApiHandler

/** The dictionary panel's view model: its own page bridge, kept across configuration changes. */
class ImageRequest(val srsApiHandler: SrsApiHandler) : ViewModel()
