/*
 * Renders the screen stack held by RootComponent, showing the main or the production screen inside
 * KmpTheme. The stack is observed as Compose state, nothing is drawn until a short startup delay
 * passes, and each screen's callbacks pair the component's navigation with optional host hooks.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.arkivanov.decompose.Child
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.syrafen.bravolia.component.RootComponent
import com.syrafen.bravolia.theme.KmpTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TheApp(
    component: RootComponent,
    onProduction: (()->Unit)? = null,
    onMain: (()->Unit)? = null
) {
    val stack by component.stack.subscribeAsState()
    val scope = rememberCoroutineScope()
    // Starts false, so the first composition draws nothing until the effect below sets it.
    var showUi by remember{ mutableStateOf(false) }
    // Show the UI only after a short delay following the first composition
    LaunchedEffect(Unit){
        delay(10)
        showUi = true
    }
    if (showUi) {
        KmpTheme{
            Children(
                stack = stack,
                modifier = Modifier.fillMaxSize()
            ) { child: Child.Created<*, RootComponent.RootChild> ->
                when (val instance = child.instance) {
                    is RootComponent.RootChild.MainPage -> {
                        // Keyed on onProduction and component, so the lambda is rebuilt only when
                        // either changes; the host hook runs before backProduction.
                        val onBack = remember(onProduction, component) {
                            {
                                onProduction?.invoke()
                                component.backProduction()
                            }
                        }
                        MainUi(
                            component = instance.component,
                            onBack = onBack
                        )
                    }

                    is RootComponent.RootChild.ProductionPage -> {
                        // The coroutine runs in the composition-bound scope, so it is cancelled if
                        // TheApp leaves composition; goMain runs first, then onMain after 5 ms.
                        val onEnter = remember(scope, component, onMain) {
                            { modelName:String->
                                scope.launch {
                                    component.goMain(modelName)
                                    delay(5)
                                    onMain?.invoke()
                                }
                                // Makes the lambda return Unit instead of the Job from launch,
                                // matching the callback type.
                                Unit
                            }
                        }
                        ProductionUi(
                            instance.component,
                            onEnter = onEnter
                        )
                    }
                }
            }

        }

    }
}
