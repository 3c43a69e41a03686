/*
 * Holds one addressed item's metadata as a mutable record that kotlinx.serialization can encode
 * and decode.
 */
package com.syrafen.bravolia.model

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from decoded input; the other six must be present.
 */
@Serializable
data class SerialModelItem(
    var address: Int,
    var dataType: String,
    var code: String,
    var nameCn: String,
    var unit: String,
    var defaultValue: String,
    var rangeMax: Int? = null, // 使用可空类型
    var rangeMin: Int? = null,
    var enumList: List<SerialEnum>? = null, // 使用可空类型

    var range: String? = null,
    var mode: String? = null,
    var description: String? = null
)
