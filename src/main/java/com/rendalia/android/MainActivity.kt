/*
 * Hosts the app's Compose UI and web view, and routes share intents and ringer-mode broadcasts to
 * injected state holders. onCreate handles an ACTION_SEND launch intent and registers the ringer
 * receiver, which onDestroy removes. It then installs the splash screen, lets content draw behind
 * the system bars and sets the content. MainApp hands back the WebViewComponent, which then
 * receives activity results. onNewIntent stores each new intent and passes it through the same
 * share handling.
 */
package com.rendalia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.core.view.WindowCompat
import com.rendalia.android.component.webview.WebViewComponent
import app.core.AppLogger
import app.core.RingerModeMonitor
import app.core.SharedContentState
import host.ActivityHolder
import org.koin.android.ext.android.inject
import org.koin.androidx.compose.koinViewModel
import app.webview.MainApp
import app.webview.ThemeViewModel

class MainActivity : ComponentActivity() {
    /**
     * Null until MainApp reports the web view ready; activity results that arrive before then are
     * not forwarded.
     */
    private var webView: WebViewComponent? = null
    private val ringerController by inject<RingerModeMonitor>()
    private val shareHandler by inject<SharedContentState>()

    /**
     * -1 is the default used when EXTRA_RINGER_MODE is absent, so that value is logged rather than
     * passed to the ringer monitor.
     */
    private val ringerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1)
                .takeIf { it != -1 }
                ?.let { ringerController.setRingerMode(it) }
                ?: run {
                    // The message lambda is built and then invoked, so the missing mode is logged.
                    val logMissingMode = { AppLogger.log("onReceive intent: $intent without EXTRA_RINGER_MODE") }
                    logMissingMode()
                }
        }
    }

    private fun handleSharedIntent(intent: Intent) {
        when {
            "text/plain" == intent.type -> {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { sharedText ->
                    shareHandler.setText(sharedText)
                }
            }
            intent.type?.startsWith("image/") == true -> {
                (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { imageUri ->
                    shareHandler.setImageUri(imageUri)
                }
            }
        }
    }

    /**
     * Removing the splash view at once ends it without an exit animation.
     */
    private fun dismissSplash(splashScreen: SplashScreenViewProvider) {
        splashScreen.remove()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        webView?.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity with ActivityHolder before the rest of setup runs.
        ActivityHolder.attach(this)
        val openingIntent = intent
        if (Intent.ACTION_SEND == openingIntent?.action) {
            handleSharedIntent(openingIntent)
        }
        // This registration in onCreate pairs with the unregister in onDestroy.
        registerReceiver(ringerReceiver, IntentFilter("android.media.RINGER_MODE_CHANGED"))
        installSplashScreen().setOnExitAnimationListener(::dismissSplash)
        // Together with setDecorFitsSystemWindows(false), this lets the content draw behind the
        // status and navigation bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            val viewModel = koinViewModel<ThemeViewModel>()

            // onExit moves the task to the back instead of finishing, so the activity and its web
            // view stay alive.
            MainApp(
                viewModel = viewModel,
                onWebViewReady = { wv -> webView = wv },
                onExit = { moveTaskToBack(true) },
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(ringerReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() current. Unlike onCreate, no ACTION_SEND check is made, so
        // any intent with a matching type is handled.
        setIntent(intent)
        handleSharedIntent(intent)
    }
}
