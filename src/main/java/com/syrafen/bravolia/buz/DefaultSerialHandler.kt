/*
 * Builds serial command frames for query, set and control from parameter codes looked up in the
 * SerialModel, and parses device replies into SerialResult objects. All outgoing frames share one
 * layout: two fixed header bytes, a four-byte big-endian total frame length, a command byte, a
 * payload and a two-byte big-endian CRC. Each model item ties a code to a one-byte address and a
 * dataType string. The dataType decides how values are encoded by setCmd and decoded by parse. The
 * batch methods split their input into groups of five and call the single-frame builder once per
 * group.
 */
package com.syrafen.bravolia.buz

import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.toShort
import com.syrafen.bravolia.utils.crc16CcittBitwise

class DefaultSerialHandler(private val serialModel: SerialModel) : ISerialHandler {


    override fun queryCmd(params: List<String>, isSystemQuery: Boolean): ByteArray {
        // Takes all five parameter groups, including system info, whatever isSystemQuery says; the
        // flag only sets the frame's scope byte.
        val allList =
            serialModel.fCommonParameters.parameters + serialModel.cConfigurationParameters.parameters +
                    serialModel.aAlarmConfigurationParameters.parameters + serialModel.dDefrostControlParameters.parameters +
                    serialModel.sSystemInfo.parameters
        // Ids follow the model's group and item order, not the order of params. Unknown codes are
        // dropped without an error, so a frame can carry zero ids.
        val targetList = allList.filter {
            params.contains(it.code)
        }.map { it.address }

        return combineQueryData(targetList, isSystemQuery)
    }

    override fun queryBatchCmd(params: List<String>, isSystemQuery: Boolean): List<ByteArray> {
        // Groups hold at most five codes: 12 codes give frames of 5, 5 and 2, and an empty list
        // gives no frames.
        val batchSize = 5
        val batchedParams = params.chunked(batchSize)
        return batchedParams.map { batch ->
            queryCmd(batch, isSystemQuery)
        }
    }

    override fun setCmd(params: HashMap<String, String>, isSystemQuery: Boolean): ByteArray {
        val allList =
            serialModel.fCommonParameters.parameters + serialModel.cConfigurationParameters.parameters +
                    serialModel.aAlarmConfigurationParameters.parameters + serialModel.dDefrostControlParameters.parameters +
                    serialModel.sSystemInfo.parameters

        println(params.keys)

        // The key filter means the value lookup always finds an entry, so the empty-array
        // fallbacks only keep the types non-null.
        val targetList = allList.filter {
            params.keys.contains(it.code)
        }.map {
            val value = params[it.code]
            when (it.dataType) {
                "string" -> {
                    Pair(it.address, value?.toByteArray() ?: byteArrayOf())
                }

                "uint8" -> {
                    // Parsed as Int and cut to its low byte, so "200" is sent as 0xC8.
                    Pair(it.address, value?.let { byteArrayOf(it.toInt().toByte()) } ?: byteArrayOf())
                }

                "int16", "temperature" -> {
                    // Written big-endian: "-2" becomes 0xFF 0xFE.
                    val short = value?.toShort() ?: 0
                    Pair(it.address, value?.let {
                        byteArrayOf(
                            (short.toInt() shr 8 and 0xFF).toByte(),
                            (short.toInt() and 0xFF).toByte()
                        )
                    } ?: byteArrayOf())
                }

                "enum8" -> {
                    // String.toByte accepts only -128 to 127 and throws NumberFormatException
                    // otherwise, unlike the uint8 branch, which wraps.
                    Pair(it.address, value?.let { byteArrayOf(it.toByte()) } ?: byteArrayOf())
                }

                else -> {
                    Pair(it.address, value?.let { byteArrayOf(it.toByte()) } ?: byteArrayOf())
                }
            }
        }
        return combineSetData(targetList, isSystemQuery);
    }

    override fun setBatchCmd(params: HashMap<String, String>, isSystemQuery: Boolean): List<ByteArray> {
        val batchSize = 5
        // Each group of up to five entries is copied into a fresh map so setCmd sees only that
        // group; HashMap iteration order decides which entries share a frame.
        return params.entries.chunked(batchSize).map { entries ->
            val batch = hashMapOf<String, String>().apply {
                entries.forEach { entry ->
                    put(entry.key, entry.value)
                }
            }
            setCmd(batch, isSystemQuery)
        }
    }

    override fun controlCmd(params: Pair<String, String>): ByteArray {
        // Strings that are not numbers become 0, and combineControlData keeps only the low byte of
        // each number.
        return combineControlData(Pair(params.first.toIntOrNull() ?: 0, params.second.toIntOrNull() ?: 0));
    }

    override fun parse(data: ByteArray): SerialResult {
        // Index 6 holds the command byte, so a shorter reply cannot be classified.
        if (data.size < 7) {
            return SerialResult(OP.Unknow, false, "datasize <7");
        }
        when (data[6].toInt()) {
            1 -> {
                if (data.size < 8) {
                    return SerialResult(OP.Query, false, "datasize <8")
                }
                val result = SerialResult(OP.Query, true)
                val isSystem = data[7].toInt()
                result.data["isSystem"] = isSystem.toString()
                var i = 8
                // Records start at index 8, and the last two bytes are never read as records.
                while (i < data.size - 2) {
                    if (i + 4 > data.size) {
                        break
                    }
                    // A record is a two-byte big-endian length, an id byte, a status byte, then
                    // length - 2 value bytes. The next record starts length + 2 bytes later:
                    // length 4 at i = 8 gives value bytes 12..13 and next i = 14.
                    val length = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
                    val id = data[i + 2].toInt() and 0xFF
                    val status = data[i + 3]
                    // 长度不超过2时没有数据，只跳过头部
                    if (length - 2 <= 0) {
                        i += 4
                        continue
                    }
                    // A record that runs past the buffer ends the loop, and the values decoded so
                    // far are still returned.
                    if (i + length + 2 > data.size) {
                        break
                    }
                    val value = data.copyOfRange(i + 4, i + length + 2)
                    i += length + 2


                    // A scope byte of 0 searches the four configuration groups, and any other
                    // value searches only system info.
                    val allList =
                        if (isSystem == 0) serialModel.fCommonParameters.parameters + serialModel.cConfigurationParameters.parameters +
                                serialModel.aAlarmConfigurationParameters.parameters + serialModel.dDefrostControlParameters.parameters
                        else serialModel.sSystemInfo.parameters

                    // Ids with no match, and items whose dataType has no branch below, are skipped
                    // without an error.
                    val modelItem = allList.find { it.address == id }
                    if (modelItem != null) {
                        when (modelItem.dataType) {
                            "string" -> {
                                result.data[modelItem.code] = String(value, Charsets.US_ASCII)
                            }

                            "enum8" -> {
                                if (value.isNotEmpty()) {
                                    // Unlike uint8, the byte stays signed, so 0xFF is stored as
                                    // "-1".
                                    result.data[modelItem.code] = value[0].toString()
                                }
                            }

                            "uint8" -> {
                                if (value.isNotEmpty()) {
                                    result.data[modelItem.code] = (value[0].toInt() and 0xFF).toString()
                                }
                            }

                            "int16" -> {
                                if (value.size >= 2) {
                                    // toShort is the imported ByteArray extension; int16 and
                                    // temperature decode the same way, with no scaling.
                                    result.data[modelItem.code] = value.toShort().toString()
                                }
                            }

                            "temperature" -> {
                                if (value.size >= 2) {
                                    result.data[modelItem.code] = value.toShort().toString()
                                }
                            }
                        }
                    }
                }
                return result
            }

            3 -> {
                if (data.size < 9) {
                    return SerialResult(OP.Set, false, "datasize <9")
                }
                // Success only when byte 8 is zero; byte 7 is not checked.
                return SerialResult(OP.Set, data[8].toInt() == 0)
            }

            5 -> {
                if (data.size < 8) {
                    return SerialResult(OP.Control, false, "datasize <8")
                }
                // Control replies carry their result at byte 7, one byte earlier than set replies.
                return SerialResult(OP.Control, data[7].toInt() == 0)
            }

            else -> {
                return SerialResult(OP.Unknow, false, "cmd error")
            }
        }
    }


    override fun protocol(): String {
        return "default"
    }

    // 合并控制命令数据，根据给定的控制数据，生成合并后的字节数组
    private fun combineControlData(
        value: Pair<Int, Int>,
    ): ByteArray {
        // 6 header bytes + 1 command + 2 values + 2 CRC = 11 bytes; the values sit at 7 and 8, the
        // CRC at 9 and 10.
        val dataLength = 6 + 1 + 2 + 2
        val result = ByteArray(dataLength)
        result[0] = 0xAA.toByte()
        result[1] = 0x5A.toByte()
        result[2] = (result.size shr 24 and 0xFF).toByte()
        result[3] = (result.size shr 16 and 0xFF).toByte()
        result[4] = (result.size shr 8 and 0xFF).toByte()
        result[5] = (result.size and 0xFF).toByte()
        result[6] = 4.toByte()
        result[7] = value.first.toByte()
        result[8] = value.second.toByte()
        // The CRC covers the whole array while its last two bytes are still zero, then fills them
        // big-endian; all three builders do the same.
        val checkSum = crc16CcittBitwise(result)
        result[result.size - 2] = ((checkSum shr 8) and 0xFF).toByte()
        result[result.size - 1] = (checkSum and 0xFF).toByte()

        return result

    }

    private fun combineSetData(
        values: List<Pair<Int, ByteArray>>,
        isSystemQuery: Boolean = false
    ): ByteArray {
        // The 2 covers the command and scope bytes, and each entry adds 3 bytes plus its value.
        // One uint8 entry gives 2 + 3 + 1 = 6, so the frame is 6 + 6 + 2 = 14 bytes.
        val dataSize = 2 + values.fold(0) { acc, it -> acc + 3 + it.second.size }
        val result = ByteArray(6 + dataSize + 2)
        result[0] = 0xAA.toByte()
        result[1] = 0x5A.toByte()
        result[2] = (result.size shr 24 and 0xFF).toByte()
        result[3] = (result.size shr 16 and 0xFF).toByte()
        result[4] = (result.size shr 8 and 0xFF).toByte()
        result[5] = (result.size and 0xFF).toByte()
        result[6] = 2.toByte()
        result[7] = (if (isSystemQuery) 1 else 0).toByte()
        var i = 8
        values.forEach {
            // The entry length counts the address byte plus the value, so an empty value still
            // writes length 1.
            result[i++] = ((1 + it.second.size) shr 8 and 0xFF).toByte()
            result[i++] = ((1 + it.second.size) and 0xFF).toByte()
            result[i++] = it.first.toByte()
            it.second.forEach {
                result[i++] = it
            }
        }

        val checkSum = crc16CcittBitwise(result)
        result[result.size - 2] = ((checkSum shr 8) and 0xFF).toByte()
        result[result.size - 1] = (checkSum and 0xFF).toByte()

        return result
    }

    // 合并查询命令数据，根据给定的id列表和系统查询标志，生成合并后的字节数组
    private fun combineQueryData(
        ids: List<Int>,
        isSystemQuery: Boolean = false
    ): ByteArray {
        // 6 header bytes, then 4 for command, scope and a two-byte count, one byte per id, and 2
        // CRC; three ids give 15 bytes, with the ids at 10..12.
        val dataLength = 6 + 4 + ids.size + 2
        val result = ByteArray(dataLength)
        result[0] = 0xAA.toByte()
        result[1] = 0x5A.toByte()
        result[2] = (result.size shr 24 and 0xFF).toByte()
        result[3] = (result.size shr 16 and 0xFF).toByte()
        result[4] = (result.size shr 8 and 0xFF).toByte()
        result[5] = (result.size and 0xFF).toByte()
        result[6] = 0.toByte()
        result[7] = (if (isSystemQuery) 1 else 0).toByte()
        result[8] = (ids.size shr 8 and 0xFF).toByte()
        result[9] = (ids.size and 0xFF).toByte()
        for (i in ids.indices) {
            // Addresses above 255 keep only their low byte.
            result[10 + i] = ids[i].toByte()
        }
        val checkSum = crc16CcittBitwise(result)
        result[result.size - 2] = ((checkSum shr 8) and 0xFF).toByte()
        result[result.size - 1] = (checkSum and 0xFF).toByte()

        return result
    }
}
