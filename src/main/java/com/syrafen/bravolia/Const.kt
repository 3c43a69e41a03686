/*
 * Holds the shared uppercase, space-separated hex format for byte dumps and a two-byte decoder.
 */
package com.syrafen.bravolia

import kotlin.text.HexFormat

val hexFormat = HexFormat {
    upperCase = true
    bytes {
        byteSeparator = " "
        bytePrefix = ""
    }
}

/**
 * Big-endian: bytes 0x12, 0x34 at offset give 0x1234.
 */
fun ByteArray.toShort(offset: Int = 0): Short =
    (this[offset].toInt() and 0xFF shl 8 or (this[offset + 1].toInt() and 0xFF)).toShort()
