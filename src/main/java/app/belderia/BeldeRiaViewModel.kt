/*
 * Holds the SrsApiHandler that the screen's web view bridge uses.
 */
package app.belderia

import androidx.lifecycle.ViewModel
import app.bridge.SrsApiHandler

class BeldeRiaViewModel(val srsApiHandler: SrsApiHandler): ViewModel() {}
