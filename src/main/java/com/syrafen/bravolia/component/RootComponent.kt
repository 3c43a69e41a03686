/*
 * Runs the app's top-level navigation as a Decompose child stack that starts on the production
 * page and can push main pages keyed by model name. Configurations are serializable so the stack
 * can be saved and restored. createChild turns each configuration into a page wrapping its
 * component, and builds each MainComponent with a platform and event bus taken from Koin's root
 * scope.
 */
package com.syrafen.bravolia.component

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.router.stack.pop
import com.arkivanov.decompose.router.stack.pushNew
import com.arkivanov.decompose.value.Value
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.utils.AppEventBus
import kotlinx.serialization.Serializable
import org.koin.core.context.GlobalContext

class RootComponent(context: ComponentContext) : ComponentContext by context {
    private val navigation = StackNavigation<RootConfig>()
    /**
     * With handleBackButton set, a system back press pops the top entry while more than one entry
     * is on the stack.
     */
    val stack: Value<ChildStack<RootConfig, RootChild>> = childStack(
        source = navigation,
        serializer = RootConfig.serializer(),
        initialConfiguration = RootConfig.ProductionRootConfig,
        handleBackButton = true,
        childFactory = ::createChild
    )

    /**
     * A call for the modelName already on top, such as a double tap, pushes nothing.
     */
    fun goMain(modelName: String) {
        navigation.pushNew(RootConfig.MainRootConfig(modelName))
    }

    fun backProduction() {
        // Removes the top entry, so after a single goMain this returns to the production page.
        navigation.pop()
    }

    private fun createChild(
        config: RootConfig, componentContext: ComponentContext
    ): RootChild {
        return when (config) {
            RootConfig.ProductionRootConfig -> {
                RootChild.ProductionPage(
                    ProductionComponent(
                        context = componentContext
                    )
                )
            }

            is RootConfig.MainRootConfig -> {
                // Each main page resolves Platform and AppEventBus from Koin, so both must be
                // registered before any main page is created.
                RootChild.MainPage(MainComponent(
                    context = componentContext,
                    platform = GlobalContext.get().scopeRegistry.rootScope.get<Platform>(),
                    eventBus = GlobalContext.get().scopeRegistry.rootScope.get<AppEventBus>(),
                    modelName = config.modelName,
                ))
            }
        }
    }

    sealed class RootChild {
        class ProductionPage(val component: ProductionComponent) : RootChild()
        class MainPage(val component: MainComponent) : RootChild()
    }

    @Serializable
    sealed class RootConfig {
        @Serializable
        data object ProductionRootConfig : RootConfig()

        @Serializable
        data class MainRootConfig(val modelName: String) : RootConfig()
    }
}
