package com.syrafen.bravolia.model

import androidx.compose.runtime.Stable

/**
 * 产品系列模型 -- 具体数值
 */
@Stable
data class ProductionModelVo(
    var name:String,
    var desc:String? = null,
    /**
     * 是否被选中，选中才展示
     */
    var isSelected:Boolean = false
)
