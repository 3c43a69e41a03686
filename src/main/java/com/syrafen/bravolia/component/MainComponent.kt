/*
 * Hosts a two-page navigation stack, parameter settings and control, inside a Decompose component
 * tree. One MainVM, built from the platform and event bus, is passed to both child components, so
 * the two pages share its state. That MainVM is shut down when this component's lifecycle is
 * destroyed. Pages are switched with bringToFront, so each page appears at most once in the stack.
 */
package com.syrafen.bravolia.component

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.decompose.router.stack.ChildStack
import com.arkivanov.decompose.router.stack.StackNavigation
import com.arkivanov.decompose.router.stack.bringToFront
import com.arkivanov.decompose.router.stack.childStack
import com.arkivanov.decompose.value.Value
import com.arkivanov.essenty.lifecycle.doOnDestroy
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.utils.AppEventBus
import kotlinx.serialization.Serializable

class MainComponent(
    context: ComponentContext,
    private val platform: Platform,
    private val eventBus: AppEventBus,
    val modelName: String,
) : ComponentContext by context {

    /**
     * Lazy, but first read while building the stack, because createChild runs for the initial
     * page.
     */
    val mainVm: MainVM by lazy {
        MainVM(
            platform = platform,
            eventBus = eventBus
        )
    }

    init {
        // 当 MainComponent 的 Lifecycle 被销毁时执行某些操作
        lifecycle.doOnDestroy {
            mainVm.onDestroy()
        }
    }

    private val navigation = StackNavigation<MainConfig>()

    /**
     * System back is not handled here, so this stack never pops on back presses; it starts on the
     * parameter page.
     */
    val stack: Value<ChildStack<MainConfig, MainChild>> = childStack(
        source = navigation,
        serializer = MainConfig.serializer(),
        initialConfiguration = MainConfig.ParamSettingMainConfig,
        handleBackButton = false,
        childFactory = ::createChild,
    )

    /**
     * For example, with the stack [Params, Control], goParams reorders it to [Control, Params]
     * instead of adding a second Params.
     */
    fun goParams() = navigation.bringToFront(MainConfig.ParamSettingMainConfig)

    fun goControl() = navigation.bringToFront(MainConfig.ControlMainConfig)

    private fun createChild(config: MainConfig, context: ComponentContext): MainChild =
        when (config) {

            MainConfig.ParamSettingMainConfig -> MainChild.ParamSettingPage(
                ParamSettingComponent(
                    context,
                    mainVm
                )
            )

            MainConfig.ControlMainConfig -> MainChild.ControlPage(
                ControlComponent(
                    context, mainVm
                )
            )

        }

    sealed class MainChild {
        class ParamSettingPage(val component: ParamSettingComponent) : MainChild()
        class ControlPage(val component: ControlComponent) : MainChild()

    }


    /**
     * The serializer lets the stack's configurations be saved and restored with the component
     * state.
     */
    @Serializable
    sealed class MainConfig {
        @Serializable
        data object ParamSettingMainConfig : MainConfig()
        @Serializable
        data object ControlMainConfig : MainConfig()

    }
}
