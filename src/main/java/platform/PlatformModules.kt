package platform

import app.sync.PlatformContext
import app.belderia.BeldeRiaViewModel
import app.core.SharedContentState
import app.srs.home.SrsHomeViewModel
import app.webview.ThemeViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The platform half of the app's Koin modules: the PlatformContext (the app id and the Android
 * Application, registered by LoggingModule under "platform-context") for callers that ask without
 * the name. The Android Context itself is registered by androidContext() when Koin starts.
 */
fun platformModules(): Module = module {
    single<PlatformContext> { get(named("platform-context")) }
    // The screens' view models and what they take beyond the core: the shared image (MainActivity)
    // and the ringer mode (the SRS home's silent mode).
    single { SharedContentState() }
    viewModel { ThemeViewModel(get()) }
    viewModel { BeldeRiaViewModel(get()) }
    viewModel { app.youtube.YoutubeScreenState(get(), get(), app.sync.HttpClients.defaultClient) }
    viewModel { dictionary.ImageRequest(get()) }
    viewModel {
        // The one ringer-mode monitor (app.nav.screenModules) that MainActivity's receiver feeds.
        SrsHomeViewModel(get(), get(), get(), get(), androidContext().assets)
    }
}
