/*
 * Application entry point that starts Koin with the app, platform and screen modules and starts
 * Sentry reporting. AppStartMetrics calls wrap both steps, so the timed start-up span includes
 * them.
 */
package com.rendalia.android

import android.app.Application
import app.modules.AppModules
import app.nav.screenModules
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.performance.AppStartMetrics
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import platform.platformModules

class RendaliaApp : Application() {
    private fun configureKoin(app: RendaliaApp, startKoin: KoinApplication) {
        startKoin.androidContext(
            app,
        )
        startKoin.androidLogger()
        // The second modules call adds the screen modules after the app and platform modules.
        startKoin.modules(AppModules.allModules(false, false) + platformModules())
        startKoin.modules(screenModules())
    }

    private fun setProductionEnvironment(options: SentryAndroidOptions) {
        // This is the only environment value set, so every build reports as "production".
        options.environment = "production"
    }

    override fun onCreate() {
        // This runs before super.onCreate, and onApplicationPostCreate runs last.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()

        GlobalContext.startKoin { configureKoin(this@RendaliaApp, this) }
        SentryAndroid.init(this) { setProductionEnvironment(it) }
        AppStartMetrics.onApplicationPostCreate(this)
    }
}
