/*
 * Component scope that hands ComponentContext to Decompose and carries mainVm.
 */
package com.syrafen.bravolia.component

import com.arkivanov.decompose.ComponentContext

/**
 * Lifecycle and state keeping come from context.
 */
class ParamSettingComponent(context: ComponentContext, val mainVm: MainVM) : ComponentContext by context {
}
