/*
 * Reports whether the phone should count as silenced. It combines a Boolean flow from the
 * repository with the ringer mode last pushed through setRingerMode, which is seeded from
 * AudioManager at construction.
 */
package app.core

import android.media.AudioManager
import app.auth.AuthRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class RingerModeMonitor(
    audioManager: AudioManager,
    private val repository: AuthRepository,
) {
    private val ringerModeState = MutableStateFlow(0).apply { this.value = audioManager.ringerMode }

    val ringerMode: Flow<Boolean> = run {
        var ringerModeFlow = flow { emitAll(repository.refreshSilentMode()) }
        // combine emits nothing until the repository flow has emitted once. After that it emits
        // true only when that value is true and the mode equals RINGER_MODE_SILENT.
        combine(
            flow = ringerModeFlow,
            flow2 = ringerModeState,
            transform = { isRingerSilent, ringerMode ->
                isRingerSilent && ringerMode == AudioManager.RINGER_MODE_SILENT
            }
        )
    }

    fun setRingerMode(mode: Int) {
        ringerModeState.value = mode
    }
}
