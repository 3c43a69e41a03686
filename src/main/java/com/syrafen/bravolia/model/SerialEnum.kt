/*
 * Pairs an integer code with its description, listing the enumerated values a property may take.
 */
package com.syrafen.bravolia.model

import kotlinx.serialization.Serializable

@Serializable
data class SerialEnum(
    var code: Int,
    var desc: String
)
