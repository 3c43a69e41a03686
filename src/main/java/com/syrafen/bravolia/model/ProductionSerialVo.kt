package com.syrafen.bravolia.model

import androidx.compose.runtime.Stable

/**
 * 产品系列 --名称
 */
@Stable
data class ProductionSerialVo(
    val modelList: List<ProductionModelVo>,
    var name:String,
    var desc:String? = null,
    /**
     * 是否被选中，选中才展示
     */
    var isSelected:Boolean = false
)
