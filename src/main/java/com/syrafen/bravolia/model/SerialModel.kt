/*
 * Bundles a reassignable protocol string with five SerialModelChild groups into one record that
 * kotlinx.serialization can encode.
 */
package com.syrafen.bravolia.model

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class SerialModel(
    var protocol: String,
    val fCommonParameters: SerialModelChild,
    val cConfigurationParameters: SerialModelChild,
    val dDefrostControlParameters: SerialModelChild,
    val aAlarmConfigurationParameters: SerialModelChild,
    val sSystemInfo: SerialModelChild
)
