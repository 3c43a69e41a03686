package com.syrafen.bravolia.component

import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.model.PropertyVo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainVM {

    private val scope: CoroutineScope
    private val _normalPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private val _defrostPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private val _alarmPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private val _configPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private val _hintEvent: MutableSharedFlow<String>
    private val _models: MutableStateFlow<List<SerialModelWrapper>>
    private val _pos: MutableStateFlow<Int>

    /***
     * 读取机组参数
     */
    fun readTCParams() {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            // The model is chosen by the current _pos. An index outside _models throws, and like
            // any failure in this block it only reaches the handler's printStackTrace, so no hint
            // is emitted.
            val serialHandler: ISerialHandler = getSerialHandler(_models.value[_pos.value].model)
            val allRequest = mutableListOf<ByteArray>()
            val configIds = _configPropertyDatas.value.map { it.paramId }
            // reduce throws on an empty list. An empty config group therefore ends the read here,
            // before anything is sent. The other three groups behave the same way.
            println(configIds.reduce { a, b -> "$a $b" })
            // Requests are queued config, normal, alarm, defrost, and readTargetParams receives
            // them in that order.
            allRequest += serialHandler.queryBatchCmd(configIds, false)
            val tcIds = _normalPropertyDatas.value.map { it.paramId }
            println(tcIds.reduce { a, b -> "$a $b" })
            allRequest += serialHandler.queryBatchCmd(tcIds, false)
            val alarmIds = _alarmPropertyDatas.value.map { it.paramId }
            println(alarmIds.reduce { a, b -> "$a $b" })
            allRequest += serialHandler.queryBatchCmd(alarmIds, false)
            val defrostIds = _defrostPropertyDatas.value.map { it.paramId }
            println(defrostIds.reduce { a, b -> "$a $b" })
            allRequest += serialHandler.queryBatchCmd(defrostIds, false)

            println("allQuerySize:${allRequest.size}")
            val allResult = HashMap<String, Any?>()
            val readSuccess = readTargetParams(allRequest, serialHandler)
            // Both outcomes report the read as done. A false readSuccess only adds a note that
            // some data failed.
            _hintEvent.emit(
                if (readSuccess) {
                    "读取完成"
                } else {
                    "读取完成，部分数据读取失败"
                }
            )
        }
    }
}
