package com.syrafen.bravolia.model

/**
 * 属性VO类
 */
data class PropertyVo(
    var id: String,
    val paramId: String,
    val paramName: String,
    var rawValue: String? = null,
    var displayValue: String? = null,
    var rawSetValue: String? = null,
    var displaySetValue: String? = null,
    var rangeDisplay: String? = null,
    var description: String? = null,
    val dataType: String = "uint8",
    val enumList: List<SerialEnum> = emptyList(),
    var mode: String = "r"
)
