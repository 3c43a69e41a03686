package com.syrafen.bravolia.component

import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.buz.OP
import com.syrafen.bravolia.buz.SerialResult
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.model.SerialModelItem
import com.syrafen.bravolia.utils.checkCrc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.ExperimentalResourceApi
import bravolia.shared.generated.resources.Res

@OptIn(ExperimentalResourceApi::class)
class MainVM {

    fun testModelSize(){
        _pos.update { 0 }
        println(_models.value.size)
        println(models.value.size)
    }

    private suspend fun loadInnerModel(jsonName: String): SerialModelWrapper =
        SerialModelWrapper(
            json.decodeFromString<SerialModel>(
                Res.readBytes("files/$jsonName$defaultExtension").decodeToString()
            ), jsonName
        )

    private suspend fun modelToStateFlow(model: SerialModel) {
        val allProperty = withContext(Dispatchers.IO) { allPropertyBlock(model)() }
        // The result's indices 0 to 4 must stay in this order: common, alarm, configuration,
        // defrost, system info.
        _normalPropertyDatas.value = allProperty[0]
        _alarmPropertyDatas.value = allProperty[1]
        _configPropertyDatas.value = allProperty[2]
        _defrostPropertyDatas.value = allProperty[3]
        _systemInfoPropertyDatas.value = allProperty[4]
        val controls = withContext(Dispatchers.IO) { controlsBlock()() }
        _controlDatas.value = controls
    }

    /**
     * This writes into the given model in place. Entries with no converted value, or whose paramId
     * matches no parameter code, are skipped. Only the first parameter with that code is updated.
     */
    internal suspend fun stateFlowToModel(currentModel: SerialModelWrapper) {
        _configPropertyDatas.value.forEach {
            handleDisplayToDefaultValue(it)?.let { rawV ->
                currentModel.model.cConfigurationParameters.parameters.firstOrNull { p -> p.code == it.paramId }
                    ?.apply {
                        defaultValue = rawV
                    }
            }
        }
        _alarmPropertyDatas.value.forEach {
            handleDisplayToDefaultValue(it)?.let { rawV ->
                currentModel.model.aAlarmConfigurationParameters.parameters.firstOrNull { p -> p.code == it.paramId }
                    ?.apply {
                        defaultValue = rawV
                    }
            }
        }

        _normalPropertyDatas.value.forEach {
            handleDisplayToDefaultValue(it)?.let { rawV ->
                currentModel.model.fCommonParameters.parameters.firstOrNull { p -> p.code == it.paramId }
                    ?.apply {
                        defaultValue = rawV
                    }
            }
        }


        _defrostPropertyDatas.value.forEach {
            handleDisplayToDefaultValue(it)?.let { rawV ->
                currentModel.model.dDefrostControlParameters.parameters.firstOrNull { p -> p.code == it.paramId }
                    ?.apply {
                        defaultValue = rawV
                    }
            }
        }

        _systemInfoPropertyDatas.value.forEach {
            handleDisplayToDefaultValue(it)?.let { rawV ->
                currentModel.model.sSystemInfo.parameters.firstOrNull { p -> p.code == it.paramId }
                    ?.apply {
                        defaultValue = rawV
                    }
            }
        }

    }

    internal fun getRangeDisplay(item: SerialModelItem): String {
        // enum8 items take no unit suffix. A missing range shows as empty.
        val unit = if (item.dataType == "enum8") "" else "(${item.unit})"
        return "${item.range ?: ""}${unit}"
    }

    private fun convertRawValueToDisplayValue(vo: PropertyVo, rawValue: String): PropertyVo {
        val displayValue = when (vo.dataType) {
            "temperature" -> rawValue.toFloatOrNull()?.let { "%.1f".format(it / 10.0) } ?: rawValue
            "int16" -> rawValue
            "enum8" -> vo.enumList.firstOrNull { it.code == (rawValue.toIntOrNull() ?: -1) }?.desc
                ?: rawValue

            else -> rawValue
        }
        return vo.copy(rawValue = rawValue, displayValue = displayValue)
    }

    internal suspend fun serialOp(data: ByteArray, handler: ISerialHandler): SerialResult =
        withContext(Dispatchers.IO) {
            platform.write(data, 1000)
            val revByteSize = 6
            val readHeadTimeout = 20
            val readLeftTimeout = 50
            val lengthByteArray = ByteArray(revByteSize)
            // Keep reading until the frame starts with the 0xAA 0x5A header
            var lengthData = platform.read(lengthByteArray, revByteSize.toLong(), readHeadTimeout)
            // Discards 6-byte reads until one starts with 0xAA 0x5A. A read of fewer than 2 bytes
            // ends the loop, and the length check below then throws.
            while (lengthData >= 2 && !(lengthByteArray[0] == 0xaa.toByte() && lengthByteArray[1] == 0x5a.toByte())) {
                lengthData = platform.read(lengthByteArray, revByteSize.toLong(), readHeadTimeout)
            }
            if (lengthData != revByteSize.toLong()) {
                throw Exception("读取失败")
            }

            // Bytes 4 and 5 hold the whole frame length big-endian, header included. For example,
            // 0x00 0x10 gives 16, leaving 10 bytes to read.
            val totalLength = ((lengthByteArray[4].toInt() and 0xFF) * 256) + (lengthByteArray[5].toInt() and 0xFF)
            val lackLength = totalLength - revByteSize
            println("totalLength:$totalLength  lackLength:$lackLength")
            // A declared length below the 6-byte header cannot form a frame.
            if (lackLength < 0) {
                throw Exception("读取失败")
            }
            val dataByteArray = ByteArray(lackLength)
            val revByteArray = ByteArray(lackLength)
            //转化
            var dataByteArrayIndex = 0
            var dataReturnLength = platform.read(revByteArray, lackLength.toLong(), readLeftTimeout)
            // Clamping drops negative read results and never copies past the bytes still missing.
            var copyLength = dataReturnLength.toInt().coerceIn(0, lackLength - dataByteArrayIndex)
            revByteArray.copyInto(dataByteArray, dataByteArrayIndex, 0, copyLength)
            dataByteArrayIndex += copyLength

            // Allows up to three extra reads after the first one. If the frame is still short on
            // the fourth pass, it throws instead of returning a partial frame.
            for (i in 0..3) {
                if (dataByteArrayIndex >= lackLength) {
                    break
                } else {
                    if (i == 3) {
                        throw Exception("read error")
                    } else {
                        val remaining = lackLength - dataByteArrayIndex
                        dataReturnLength = platform.read(revByteArray, remaining.toLong(), readLeftTimeout)
                        copyLength = dataReturnLength.toInt().coerceIn(0, remaining)
                        revByteArray.copyInto(
                            dataByteArray,
                            dataByteArrayIndex,
                            0,
                            copyLength
                        )
                        dataByteArrayIndex += copyLength
                    }
                }
            }


            val allByteArray = ByteArray(lengthByteArray.size + dataByteArray.size)
            lengthByteArray.copyInto(allByteArray, 0)
            dataByteArray.copyInto(allByteArray, lengthByteArray.size)
            //校验crc
            if (!checkCrc(allByteArray)) {
                println("check crc failed")
                return@withContext SerialResult(OP.Unknow, false)
            }

            return@withContext handler.parse(allByteArray)
        }
}
