package com.syrafen.bravolia.model

/**
 * 信息对
 *
 */
data class ControlVo(
    var id:String,              //id 标识
    val paramId: String,        //参数项 id
    val paramName: String,      //参数项名称
    var rawValue: String? = null, //参数项编码
    var displayValue: String? = null, //展示值
    var mode: String = "rw"     //模式：r只读、w只写，rw读写
)
