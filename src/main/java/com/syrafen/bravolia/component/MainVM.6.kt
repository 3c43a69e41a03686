package com.syrafen.bravolia.component

import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.hexFormat
import com.syrafen.bravolia.model.ControlVo
import com.syrafen.bravolia.model.PropertyVo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainVM {

    /**
     * SupervisorJob keeps one failed operation from cancelling the scope, so later control, reset
     * and set calls can still launch.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * There is no replay or buffer, so a hint emitted while nothing is collecting is dropped.
     */
    private val _hintEvent = MutableSharedFlow<String>()
    private val _pos = MutableStateFlow<Int>(0)
    private val _models = MutableStateFlow<List<SerialModelWrapper>>(emptyList())
    private val _normalPropertyDatas = MutableStateFlow<List<PropertyVo>>(Configs.normalProperties)
    private val _defrostPropertyDatas =
        MutableStateFlow<List<PropertyVo>>(Configs.defrostProperties)

    private val _alarmPropertyDatas = MutableStateFlow<List<PropertyVo>>(Configs.alarmProperties)

    private val _configPropertyDatas = MutableStateFlow<List<PropertyVo>>(Configs.configProperties)

    private val _systemInfoPropertyDatas =
        MutableStateFlow<List<PropertyVo>>(Configs.systemInfoProperties)

    private suspend fun readTargetParams(
        dataList: List<ByteArray>,
        handler: ISerialHandler
    ): Boolean {
        val allResult = HashMap<String, String>()
        var success = true
        // Every query is sent even after one fails. Results from the reads that succeeded are
        // still applied, and the return value is false if any read failed.
        dataList.forEachIndexed { index, bytes ->
            val result = serialOp(bytes, handler)
            println("op: ${result.op} success:${result.isSuccess}  data:${result.data}  index:${index}")
            val data = result.data
            if (result.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                allResult.putAll(data as Map<String, String>)
            } else {
                success = false
            }
        }

        // 根据查询结果更新 UI 显示
        _systemInfoPropertyDatas.value = _systemInfoPropertyDatas.value.map {
            // System info rows take the raw value into all four fields unconverted. The other
            // groups go through convertRawValueToDisplayValue.
            if (allResult.keys.contains(it.paramId)) {
                allResult[it.paramId]?.run {
                    it.copy(
                        rawGetValue = this,
                        rawStatusValue = this,
                        rawSyncValue = this,
                        rawSetValue = this
                    )
                } ?: it
            } else it
        }
        _configPropertyDatas.value = _configPropertyDatas.value.map {
            if (allResult.keys.contains(it.paramId)) {
                convertRawValueToDisplayValue(it, allResult[it.paramId] ?: "")
            } else it
        }
        _normalPropertyDatas.value = _normalPropertyDatas.value.map {
            if (allResult.keys.contains(it.paramId)) {
                convertRawValueToDisplayValue(it, allResult[it.paramId] ?: "")
            } else it
        }
        _alarmPropertyDatas.value = _alarmPropertyDatas.value.map {
            if (allResult.keys.contains(it.paramId)) {
                convertRawValueToDisplayValue(it, allResult[it.paramId] ?: "")
            } else it
        }
        _defrostPropertyDatas.value = _defrostPropertyDatas.value.map {
            if (allResult.keys.contains(it.paramId)) {
                convertRawValueToDisplayValue(it, allResult[it.paramId] ?: "")
            } else it
        }


        return success
    }


    fun resetToFactory() {
        // The handler cannot suspend, so it launches a new coroutine to emit the failure message
        // as a hint.
        val resetToFactoryExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            scope.launch { _hintEvent.emit(throwable.message ?: "") }
        }
        scope.launch(resetToFactoryExceptionHandler) {
            // An empty model list or an out-of-range _pos throws here, and the exception handler
            // turns it into a hint.
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val controlByteDatas = handler.controlCmd(Pair("7", ""))
            println("controlBytes: ${controlByteDatas.toHexString(hexFormat)}")

            val result = serialOp(controlByteDatas, handler)
            println("op: ${result.op} success:${result.isSuccess}  data:${result.data}")
            if (result.isSuccess) {
                _hintEvent.emit("恢复出厂设置成功")
            } else {
                throw Exception("控制失败")
            }
        }
    }

    fun control(pos: Int, controlVo: ControlVo) {
        val controlExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            scope.launch { _hintEvent.emit("$controlVo: ${throwable.message ?: ""}") }
        }
        scope.launch(controlExceptionHandler) {
            // This uses the caller's pos, not _pos.
            val handler = getSerialHandler(_models.value[pos].model)
            val controlByteDatas = handler.controlCmd(controlVo.controlId to controlVo.rawValue)
            println("controlBytes: ${controlByteDatas.toHexString(hexFormat)}")

            // An empty command sends nothing and emits no hint.
            if (controlByteDatas.isNotEmpty()) {
                val rsp = serialOp(controlByteDatas, handler)
                println("op: ${rsp.op} success:${rsp.isSuccess}  data:${rsp.data}")
                if (rsp.isSuccess) {
                    _hintEvent.emit("控制成功")
                    // A success hint has already been sent, and the readback result is ignored, so
                    // a failed refresh shows nothing.
                    readTargetParams(controlByteDatas.map { handler.queryCmd(it, false) }, handler)
                } else {
                    throw Exception("控制失败")
                }
            }
        }
    }

    fun setSystemParams() {
        val setSystemParamsExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            scope.launch { _hintEvent.emit(throwable.message ?: "") }
        }
        scope.launch(setSystemParamsExceptionHandler) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val setData = HashMap<String, String>()
            _systemInfoPropertyDatas.value.forEach {
                // Only rows with a non-empty rawSetValue are sent.
                if (it.rawSetValue?.isNotEmpty() == true) {
                    setData[it.paramId] = it.rawSetValue!!
                }
            }
            println(setData)
            val setByteDatas = handler.setBatchCmd(setData, true)
            if (setByteDatas.isNotEmpty()) {
                var success = true
                // All frames are sent even after one fails, and any failure gives the
                // partial-failure hint.
                setByteDatas.forEach { byteData ->
                    println(byteData.toHexString(hexFormat))

                    val rsp = serialOp(byteData, handler)
                    println("op: ${rsp.op} success:${rsp.isSuccess}  data:${rsp.data}  ")
                    if (!rsp.isSuccess) {
                        success = false
                    }
                }
                _hintEvent.emit(if (success) "下发成功" else "下发完成，部分数据设置失败")
                println("set result:" + success)
            } else {
                // Throwing routes this message through the exception handler as a hint.
                throw Exception("无下发内容")
            }
        }
    }
}
