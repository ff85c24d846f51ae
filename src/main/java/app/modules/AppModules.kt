// Koin's module internals are used directly here.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package app.modules

import app.account.AccountRepository
import app.account.LogLevel
import app.account.PlatformInfo
import app.account.SessionSource
import app.account.SessionSourceImpl
import app.auth.AuthRepository
import app.auth.SettingsRepository
import app.bridge.FlagHolder
import app.bridge.SrsApiHandler
import app.sync.ComponentScope
import app.sync.LazyDatabaseHolder
import app.sync.Platform
import app.sync.PlatformContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.FactoryInstanceFactory
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.registry.ScopeRegistry
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Holds the app's Koin wiring, with each definition written out step by step instead of through
 * the single/factory DSL. allModules puts LoggingModule's module together with the platform and
 * sdk modules defined here. They depend on each other through qualified keys ("platform",
 * "platform-context", "platform-log-level"), so all three must be loaded into the same Koin
 * instance.
 */
object AppModules {
    /**
     * JSON configuration
     */
    fun jsonConfig(): Json = Json { configureJson(this) }

    /**
     * ignoreUnknownKeys lets payloads with extra fields decode instead of failing. isLenient
     * accepts relaxed JSON such as unquoted strings. jsonConfig builds a new Json on every call.
     */
    private fun configureJson(json: JsonBuilder) = json.apply {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The platform module reads PlatformContext and the "platform-log-level" LogLevel from the
     * logging module. The sdk module reads the "platform" String, ComponentScope, LogLevel,
     * SessionSource and FlagHolder from the platform module. Lookups run only when an instance is
     * first requested, so the list just has to contain all three modules.
     */
    fun allModules(
        isDebugBuild: Boolean,
        isForTesting: Boolean
    ): List<Module> {
        return listOf(
            LoggingModule.loggingModule(isDebugBuild),
            platformModule(isForTesting),
            sdkModule(isDebugBuild)
        )
    }

    /**
     * Passing false sets the module's _createdAtStart to false. Every singleton here is therefore
     * built lazily on first get, and the prepareForCreationAtStart branches below are skipped.
     */
    fun platformModule(isForTesting: Boolean): Module {
        return module(false) { definePlatformModule(isForTesting, this) }
    }

    private fun definePlatformModule(
        isForTesting: Boolean,
        module: Module
    ) {
        // The OS-name String is reachable only under this qualifier; provideConfig looks it up
        // with the same name.
        val platformNameQualifier = named("platform")
        val service_1 = ScopeRegistry.Companion
        // Every block repeats the same steps. It keys a BeanDefinition by root scope, type and
        // qualifier, and wraps it in SingleInstanceFactory, which caches the first instance.
        // indexPrimaryType then registers it under that key so that scope.get can find it.
        val _definition = BeanDefinition(
            service_1.rootScopeQualifier,
            String::class,
            platformNameQualifier,
            { params -> providePlatformName(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single = SingleInstanceFactory(_definition)
        module.indexPrimaryType(single)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single)
        }
        KoinDefinition(module, single)
        val service_2 = ScopeRegistry.Companion
        // isForTesting is captured when the module is built, so every FlagHolder lookup sees that
        // one value.
        val _definition_1 = BeanDefinition(
            service_2.rootScopeQualifier,
            FlagHolder::class,
            null,
            { params -> providePlatformInfo(isForTesting, this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_1 = SingleInstanceFactory(_definition_1)
        module.indexPrimaryType(single_1)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_1)
        }
        KoinDefinition(module, single_1)
        val service_3 = ScopeRegistry.Companion
        // ComponentScope is served by a single LazyDatabaseHolder. SessionSource and
        // AccountRepository therefore share the same instance.
        val _definition_2 = BeanDefinition(
            service_3.rootScopeQualifier,
            ComponentScope::class,
            null,
            { params -> provideAppInstance(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_2 = SingleInstanceFactory(_definition_2)
        module.indexPrimaryType(single_2)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_2)
        }
        KoinDefinition(module, single_2)
        val logLevelService = ScopeRegistry.Companion
        // This unqualified LogLevel key is separate from the "platform-log-level" key in
        // LoggingModule. It forwards to that key, so both lookups return the same value.
        val _definition_3 = BeanDefinition(
            logLevelService.rootScopeQualifier,
            LogLevel::class,
            null,
            { params -> provideDiagnosticsLevel(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_3 = SingleInstanceFactory(_definition_3)
        module.indexPrimaryType(single_3)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_3)
        }
        KoinDefinition(module, single_3)
        val service_4 = ScopeRegistry.Companion
        // A single SessionSourceImpl wraps the shared ComponentScope. Every SrsApiHandler built by
        // the factory below receives this same instance.
        val _definition_4 = BeanDefinition(
            service_4.rootScopeQualifier,
            SessionSource::class,
            null,
            { params -> provideSessionSource(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_4 = SingleInstanceFactory(_definition_4)
        module.indexPrimaryType(single_4)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_4)
        }
        KoinDefinition(module, single_4)
    }

    private fun providePlatformName(scope: Scope, params: ParametersHolder): String = Platform.getOsName()

    private fun providePlatformInfo(isForTesting: Boolean, scope: Scope, params: ParametersHolder) = FlagHolder(
        isForTesting
    )

    /**
     * The lookup fails if no PlatformContext is registered under "platform-context", as happens
     * when LoggingModule's module is not loaded.
     */
    private fun provideAppInstance(scope: Scope, params: ParametersHolder): ComponentScope =
        LazyDatabaseHolder(scope.get(PlatformContext::class, named("platform-context"), null))

    /**
     * The result is whatever LoggingModule's provideLogLevel returns, cached once more as this
     * singleton.
     */
    private fun provideDiagnosticsLevel(scope: Scope, params: ParametersHolder): LogLevel =
        scope.get(LogLevel::class, named("platform-log-level"), null)

    private fun provideSessionSource(scope: Scope, params: ParametersHolder): SessionSource =
        SessionSourceImpl(scope.get<ComponentScope>(ComponentScope::class, null, null))

    /**
     * Like platformModule, this uses createdAtStart false, so its singletons are created on first
     * request.
     */
    private fun sdkModule(isDebugBuild: Boolean): Module {
        return module(false) { defineSdkModule(isDebugBuild, this) }
    }

    private fun defineSdkModule(
        isDebugBuild: Boolean,
        module: Module
    ) {
        val service_1 = ScopeRegistry.Companion
        val _definition = BeanDefinition(
            service_1.rootScopeQualifier,
            PlatformInfo::class,
            null,
            { params -> provideConfig(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single = SingleInstanceFactory(_definition)
        module.indexPrimaryType(single)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single)
        }
        KoinDefinition(module, single)
        val service_2 = ScopeRegistry.Companion
        // AccountRepository is built from three other singletons, resolved in the order
        // PlatformInfo, ComponentScope, LogLevel.
        val _definition_1 = BeanDefinition(
            service_2.rootScopeQualifier,
            AccountRepository::class,
            null,
            { params -> provideDiagnostics(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_1 = SingleInstanceFactory(_definition_1)
        module.indexPrimaryType(single_1)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_1)
        }
        KoinDefinition(module, single_1)
        val secondaryConstructorOurDeclaredAPI = ScopeRegistry.Companion
        // Kind.Factory with FactoryInstanceFactory makes each get build a new SrsApiHandler with a
        // fresh Json. That is why no created-at-start check follows. The SessionSource passed in
        // is still the shared singleton.
        val _definition_2 = BeanDefinition(
            secondaryConstructorOurDeclaredAPI.rootScopeQualifier,
            SrsApiHandler::class,
            null,
            { params -> provideConfigService(isDebugBuild, this, params) },
            Kind.Factory,
            emptyList()
        )
        val factory = FactoryInstanceFactory(_definition_2)
        module.indexPrimaryType(factory)
        KoinDefinition(module, factory)
        val service_3 = ScopeRegistry.Companion
        // The key type is AuthRepository while the instance is a SettingsRepository. Callers must
        // request AuthRepository; asking for SettingsRepository finds no definition.
        val _definition_3 = BeanDefinition(
            service_3.rootScopeQualifier,
            AuthRepository::class,
            null,
            { params -> provideController(this, params) },
            Kind.Singleton,
            emptyList()
        )
        val single_2 = SingleInstanceFactory(_definition_3)
        module.indexPrimaryType(single_2)
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(single_2)
        }
        KoinDefinition(module, single_2)
    }

    /**
     * The "platform" qualifier is required, because no unqualified String is registered.
     */
    private fun provideConfig(scope: Scope, params: ParametersHolder) =
        PlatformInfo(scope.get(String::class, named("platform"), null))

    private fun provideDiagnostics(scope: Scope, params: ParametersHolder) =
        AccountRepository(
            scope.get(PlatformInfo::class, null, null),
            scope.get(ComponentScope::class, null, null),
            scope.get(LogLevel::class, null, null)
        )

    /**
     * isDebugBuild comes from allModules through sdkModule and is fixed for every handler this
     * factory creates.
     */
    private fun provideConfigService(isDebugBuild: Boolean, scope: Scope, params: ParametersHolder) =
        SrsApiHandler(
            scope.get(SessionSource::class, null, null),
            jsonConfig(),
            isDebugBuild
        )

    /**
     * Uses the qualified PlatformContext directly, while AccountRepository reaches it only through
     * ComponentScope.
     */
    private fun provideController(scope: Scope, params: ParametersHolder): AuthRepository =
        SettingsRepository(
            scope.get(PlatformContext::class, named("platform-context"), null),
            scope.get(AccountRepository::class, null, null),
            scope.get(FlagHolder::class, null, null)
        )
}
