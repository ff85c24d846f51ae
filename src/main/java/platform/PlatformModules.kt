package platform

import app.sync.PlatformContext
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
}
