package app.nav

import android.content.Context
import android.media.AudioManager
import app.core.RingerModeMonitor
import app.loading.StartupViewModel
import app.ui.somethingwrong.ScreenMode
import login.LoginViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The view models of the start, login and error screens, and the one ringer-mode monitor that
 * MainActivity's receiver feeds.
 */
fun screenModules(): Module = module {
    single { RingerModeMonitor(androidContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager, get()) }
    viewModel { StartupViewModel(get()) }
    viewModel { LoginViewModel(get(), get()) }
    viewModel { ScreenMode(get()) }
}
