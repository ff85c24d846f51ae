// Koin's module internals are used directly here.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package app.modules

import android.app.Application
import app.account.LogLevel
import app.sync.PlatformContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Registers two qualified singletons, a LogLevel under "platform-log-level" and a PlatformContext
 * under "platform-context". AppModules reads both through those exact names. The module is created
 * with createdAtStart false, so both are built on first request.
 */
object LoggingModule {
    fun loggingModule(isDebugBuild: Boolean): Module {
        return module(false) { defineLoggingModule(isDebugBuild, this) }
    }

    private fun defineLoggingModule(
        isDebugBuild: Boolean,
        module: Module
    ) {
        // AppModules' unqualified LogLevel forwards to this qualifier, so the value returned here
        // reaches AccountRepository as well.
        val logLevelQualifier = named("platform-log-level")
        val service_1 = ScopeRegistry.Companion
        val _definition = BeanDefinition(
            service_1.rootScopeQualifier,
            LogLevel::class,
            logLevelQualifier,
            { params -> provideLogLevel(isDebugBuild, this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single = SingleInstanceFactory(_definition)
        module.indexPrimaryType(single)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single)
        }
        KoinDefinition(module, single)
        // provideAppInstance and provideController both look up the PlatformContext under this
        // name.
        val firebaseAppQualifier = named("platform-context")
        val service_2 = ScopeRegistry.Companion
        val _definition_1 = BeanDefinition(
            service_2.rootScopeQualifier,
            PlatformContext::class,
            firebaseAppQualifier,
            { params -> provideFirebaseApp(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_1 = SingleInstanceFactory(_definition_1)
        module.indexPrimaryType(single_1)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_1)
        }
        KoinDefinition(module, single_1)
    }

    /**
     * Returns LogLevel.VERBOSE; the singleton caches it on first request.
     */
    private fun provideLogLevel(isDebugBuild: Boolean, scope: Scope, params: ParametersHolder): LogLevel {
        return LogLevel.VERBOSE
    }

    /**
     * androidContext() throws if startKoin was not given an Android context. The cast fails if
     * that context is not the Application.
     */
    private fun provideFirebaseApp(scope: Scope, params: ParametersHolder): PlatformContext = PlatformContext(
        "YOUR_FIREBASE_APP_ID",
        scope.androidContext() as Application
    )
}
