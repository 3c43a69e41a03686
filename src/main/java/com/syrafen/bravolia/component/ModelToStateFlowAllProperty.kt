/*
 * Turns a SerialModel into five lists of PropertyVo, one per parameter group, by mapping every
 * parameter of each group in nearly the same way. Each parameter becomes a PropertyVo filled from
 * that parameter's own fields. That object and the parameter's default are passed through
 * handleDisplayToSetValue, and its result is what goes into the list. The groups are built one
 * after another and share no state beyond the MainVM receiver, and the order of the returned list
 * fixes each group's index.
 */
package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel

// One list per parameter group: common, alarm, configuration, defrost, system info.
fun MainVM.modelToStateFlowAllProperty(model: SerialModel): List<List<PropertyVo>> {

    // Each entry starts with rawSetValue equal to its default, and handleDisplayToSetValue receives
    // that same default. id is the address in decimal; a missing mode falls back to "r" and a
    // missing enumList to an empty list.
    val normalProperty = model.fCommonParameters.parameters.map {
        // The list holds what handleDisplayToSetValue returns, not the PropertyVo built here, so
        // any display value it sets replaces displaySetValue = defaultValue.
        handleDisplayToSetValue(
            PropertyVo(
                id = it.address.toString(),
                paramId = it.code,
                paramName = it.nameCn,
                rawSetValue = it.defaultValue,
                displaySetValue = it.defaultValue,
                rangeDisplay = getRangeDisplay(it),
                description = it.description,
                dataType = it.dataType,
                mode = it.mode ?: "r",
                enumList = it.enumList ?: emptyList()
            ), it.defaultValue
        )
    }

    // paramId takes the parameter's code, while id takes its address, so the two can differ.
    val alarmProperty = model.aAlarmConfigurationParameters.parameters.map {
        handleDisplayToSetValue(
            PropertyVo(
                id = it.address.toString(),
                paramId = it.code,
                paramName = it.nameCn,
                rawSetValue = it.defaultValue,
                displaySetValue = it.defaultValue,
                rangeDisplay = getRangeDisplay(it),
                description = it.description,
                dataType = it.dataType,
                mode = it.mode ?: "r",
                enumList = it.enumList ?: emptyList()
            ),
            it.defaultValue,
        )
    }

    // Configuration entries are built exactly like alarm entries; for example, an address of 5
    // gives id "5".
    val configProperty = model.cConfigurationParameters.parameters.map {
        handleDisplayToSetValue(
            PropertyVo(
                id = it.address.toString(),
                paramId = it.code,
                paramName = it.nameCn,
                rawSetValue = it.defaultValue,
                displaySetValue = it.defaultValue,
                rangeDisplay = getRangeDisplay(it),
                description = it.description,
                dataType = it.dataType,
                mode = it.mode ?: "r",
                enumList = it.enumList ?: emptyList()
            ),
            it.defaultValue,
        )
    }

    // Defrost entries differ only in argument order, which has no effect because every argument is
    // named.
    val defrostProperty = model.dDefrostControlParameters.parameters.map {
        handleDisplayToSetValue(
            PropertyVo(
                id = it.address.toString(),
                paramId = it.code,
                paramName = it.nameCn,
                rawSetValue = it.defaultValue,
                displaySetValue = it.defaultValue,
                rangeDisplay = getRangeDisplay(it),
                dataType = it.dataType,
                description = it.description,
                mode = it.mode ?: "r",
                enumList = it.enumList ?: emptyList()
            ),
            it.defaultValue
        )
    }

    // System info entries pass no enumList, so they get PropertyVo's own default for it rather
    // than the explicit empty-list fallback used by the other groups.
    val systemProperty = model.sSystemInfo.parameters.map {
        handleDisplayToSetValue(
            PropertyVo(
                id = it.address.toString(),
                paramId = it.code,
                paramName = it.nameCn,
                rawSetValue = it.defaultValue,
                displaySetValue = it.defaultValue,
                rangeDisplay = getRangeDisplay(it),
                dataType = it.dataType,
                description = it.description,
                mode = it.mode ?: "r",
            ), it.defaultValue
        )
    }
    // Index 0 is common, 1 alarm, 2 configuration, 3 defrost and 4 system info; reordering this
    // list shifts the position of every group.
    return listOf(normalProperty, alarmProperty, configProperty, defrostProperty, systemProperty)
}
