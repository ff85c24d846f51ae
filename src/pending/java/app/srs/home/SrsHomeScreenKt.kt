package app.srs.home

import android.content.Context
import android.media.MediaPlayer
import app.bridge.AppMessage
import app.bridge.BridgeEvent
import app.resources.TrackSource
import app.webview.SrsWebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class PausePlaybackJob(
    private val message: AppMessage,
    private val player: MediaPlayer,
    private val track: State<String?>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // Pauses only when this track's endpoint URL equals the message's audio id, so other
        // tracks keep playing. The message must be an MmAudioPause, or the cast throws.
        if (getEndpointUrl(track) == (message as AppMessage.MmAudioPause).audioId) player.pause()
    }
}

private class LoadAndPlayJob(
    private val viewModel: SrsHomeViewModel,
    private val tab: String,
    private val player: MediaPlayer,
    private val context: Context,
    private val scope: CoroutineScope,
    private val webView: SrsWebView
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // A null fetch returns before the tab changes, so the previous selection stays.
        val source = viewModel.fetchSrsDataSuspend(tab) ?: return
        viewModel.setSelectedTab(tab)
        playAudio(player, context, source, viewModel, true) { id ->
            // Report back on the captured screen scope, not this job's scope
            this.scope.launch {
                webView.dispatchEvent(BridgeEvent.AudioCompleted(id))
            }
        }
    }
}

private class StopPlaybackJob(
    private val message: AppMessage,
    private val player: MediaPlayer,
    private val viewModel: SrsHomeViewModel,
    private val track: State<String?>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // Same id match as pause. On a match the selected tab is also cleared, so no tab stays
        // marked as playing.
        if (getEndpointUrl(track) == (message as AppMessage.MmAudioStop).audioId) {
            player.stop()
            viewModel.setSelectedTab(null)
        }
    }
}

private class ResetAfterDelayJob(
    private val listener: MutableState<Boolean>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // The flag is cleared 2000 ms after launch. Cancelling the scope during the delay skips
        // the reset.
        delay(2000)
        setEnabledFlagPublic(listener, false)
    }
}

private class AwaitSourceJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

private class SendRefreshJob(
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.BackButtonPressed())
    }
}

private class SendSelectionJob(
    private val card: AppMessage.DictionarySendCard,
    private val settingsStore: Lazy<SrsWebView>,
    private val listener: MutableState<String?>,
    private val viewModel: SrsHomeViewModel
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // The payload must be non-null or `!!` throws. The label is cleared only after the
        // dispatch.
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionarySendCard(card.payload!!))
        setLabelText(listener, null)
        // A null result leaves the enabled state as it was. Otherwise enabled becomes its
        // negation, so true disables.
        val result = card.result ?: return
        viewModel.setEnabled(!result)
    }
}

private class SendStartJob(
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionaryStatusChanged())
    }
}

private class RegisterListenerJob(
    private val message: AppMessage,
    private val listener: MutableState<*>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // The message must be a DictionarySendCard, or the cast throws.
        getPageState(listener).register(message as AppMessage.DictionarySendCard)
    }
}

private class AwaitPendingJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

private class SendTrackIdJob(
    private val message: AppMessage,
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        // The payload must be non-null, or `!!` throws before anything is dispatched.
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.DictionarySendCard(message.payload!!))
    }
}

private class SetFlagJob(
    private val listener: MutableState<Boolean>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        setShowFlag(listener, true)
    }
}

private class AwaitCompletionJob(
    private val source: TrackSource
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        source.awaitable().await()
    }
}

private class SendLoadJob(
    private val message: AppMessage,
    private val settingsStore: Lazy<SrsWebView>
) {
    suspend fun invokeOn(scope: CoroutineScope) {
        getWebViewBridge(settingsStore).dispatchEvent(BridgeEvent.MessageToMm(message.payload!!))
    }
}
