package com.syrafen.bravolia.model

import kotlinx.serialization.Serializable

/**
 * @description: 串口父节点和子节点对应的数据模型
 */

@Serializable
data class SerialModelChild(val title: String, var parameters: MutableList<SerialModelItem>)
