package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.SerialModel

/**
 * 序列信息包装类,一个序列型号信息+其他附加信息
 */
data class SerialModelWrapper(
    val model: SerialModel,         // 产品型号序列演示
    var name: String,               // 型号名称
    val path: String?=null,         // ui模型路径
    val inner:Boolean =true
)
