/*
 * Starts the desktop app: Koin is set up first, the root component is built on the Swing event
 * thread over a fresh lifecycle registry, and a 1400×900 window then renders TheApp for that root.
 */
package com.syrafen.bravolia

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.decompose.extensions.compose.lifecycle.LifecycleController
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.syrafen.bravolia.app.initKoin
import com.syrafen.bravolia.component.RootComponent
import com.syrafen.bravolia.ui.TheApp
import javax.swing.SwingUtilities

fun main() {
    initKoin()
    val lifecycle = LifecycleRegistry()
    // 组件需在 UI 线程创建
    lateinit var root: RootComponent
    // invokeAndWait blocks until the block has run, so root is assigned before application reads
    // it.
    SwingUtilities.invokeAndWait { root = RootComponent(DefaultComponentContext(lifecycle)) }
    application {
        val windowState = rememberWindowState(size = DpSize(1400.dp, 900.dp))
        // Lets the window state move the shared registry through its lifecycle states, so
        // components see the window's state.
        LifecycleController(lifecycle, windowState)
        Window(onCloseRequest = ::exitApplication, state = windowState, title = "示例智能温控设置工具") {
            TheApp(root)
        }
    }
}
