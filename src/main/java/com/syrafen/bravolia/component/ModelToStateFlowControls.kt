/*
 * Builds a fixed list of five controls from three parallel lists that are matched by position.
 */
package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.ControlVo

fun modelToStateFlowControls(): List<ControlVo> {
    val names = listOf("开机", "重启", "开灯", "强制除霜", "锁机")
    val ids = listOf(0x0000, 0x0000, 0x0001, 0x0002, 0x0008)
    val values = listOf(0x0001, 0x0002, 0x0001, 0x0001, 0x0000)
    // names.size sets the count, so ids and values need at least as many entries; index 1 yields
    // id "0" with rawValue "2", sharing its id with index 0.
    return List(names.size) {
        ControlVo(
            id = ids[it].toString(),
            paramId = ids[it].toString(),
            paramName = names[it],
            rawValue = values[it].toString(),
            displayValue = names[it],
            mode = "r"
        )
    }
}
