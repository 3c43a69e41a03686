package com.syrafen.bravolia.utils

/** CRC-16/CCITT over all bytes except the trailing two, which hold the checksum. */
fun crc16CcittBitwise(
    data: ByteArray,
    init: Int = 0x0000,
    poly: Int = 0x1021
): Int {
    var crc = init and 0xFFFF
    // Stops two bytes short so the stored checksum is excluded. Arrays of fewer than two bytes
    // yield the init value.
    for (i in 0..<data.size - 2) {
        crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
        repeat(8) {
            crc = if ((crc and 0x8000) != 0) {
                ((crc shl 1) xor poly) and 0xFFFF
            } else {
                (crc shl 1) and 0xFFFF
            }
        }
    }
    return crc and 0xFFFF
}

/** Compares the computed CRC with the big-endian value in the last two bytes. */
fun checkCrc(data: ByteArray): Boolean {
    val crc = crc16CcittBitwise(data)
    // The checksum is high byte first, so bytes 0x12, 0x34 read as 0x1234. Arrays shorter than two
    // bytes throw.
    val sub = (data[data.size - 2].toInt() and 0xff) * 256 + (data[data.size - 1].toInt() and 0xff)
    return sub == crc
}
