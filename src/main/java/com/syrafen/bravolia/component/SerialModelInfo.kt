package com.syrafen.bravolia.component

/**
 * 产品型号序列信息
 */
data class SerialModelInfo(
    var name: String,               // 型号名称
    val path: String? =null,             // ui模型路径
    val inner:Boolean =true
)
