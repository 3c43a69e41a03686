package com.syrafen.bravolia.component

import com.syrafen.bravolia.ParamCategory
import com.syrafen.bravolia.model.PropertyVo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file is one excerpt of the MainVM class. It holds the state flows and the
// entry point that starts reading the parameters of a selected category in a coroutine.
// Members used here but declared elsewhere in the class:
//   fun getSerialHandler(model: SerialModel): ISerialHandler
//   private suspend fun readTargetParams(dataList: List<ByteArray>, handler: ISerialHandler): Boolean
class MainVM {

    private val scope: CoroutineScope = MainScope()

    // ===== 状态管理 =====
    private val _normalPropertyDatas = MutableStateFlow<List<PropertyVo>>(emptyList())

    private val _defrostPropertyDatas = MutableStateFlow<List<PropertyVo>>(emptyList())

    private val _alarmPropertyDatas = MutableStateFlow<List<PropertyVo>>(emptyList())

    private val _configPropertyDatas = MutableStateFlow<List<PropertyVo>>(emptyList())

    private val _hintEvent = MutableSharedFlow<String>()

    private val _models = MutableStateFlow<List<SerialModelWrapper>>(emptyList())

    private val _pos = MutableStateFlow(0)

    fun readTCSingleParams(paramCategory: ParamCategory) {
        // Any exception in the block, such as an empty list or an out-of-range position, ends up
        // here and is only printed. No hint is emitted then.
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            // _pos indexes _models. If _models is empty or _pos is past its end, this throws
            // before anything is queried.
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val allQueryData = when(paramCategory) {
                ParamCategory.F_CLASS -> {
                    _normalPropertyDatas.value.map {
                        it.paramId
                    }.apply {
                        // This joins the ids with spaces for logging, e.g. ["a","b","c"] gives "a
                        // b c". reduce throws on an empty list.
                        val single = reduce { acc, s ->
                            "$acc $s"
                        }
                        println(single)
                    }.run {
                        handler.queryBatchCmd(this@run, false) }
                }
                ParamCategory.C_CLASS -> {
                    _configPropertyDatas.value.map {
                        it.paramId
                    }.apply {
                        val single = reduce { acc, s ->
                            "$acc $s"
                        }
                        println(single)
                    }.run {
                        handler.queryBatchCmd(this@run, false) }
                }
                ParamCategory.D_CLASS -> {
                    _defrostPropertyDatas.value.map {
                        it.paramId
                    }.apply {
                        val single = reduce { acc, s ->
                            "$acc $s"
                        }
                        println(single)
                    }.run {
                        handler.queryBatchCmd(this@run, false) }
                }
                ParamCategory.A_CLASS -> {
                    _alarmPropertyDatas.value.map {
                        it.paramId
                    }.apply {
                        val single = reduce { acc, s ->
                            "$acc $s"
                        }
                        println(single)
                    }.run {
                        handler.queryBatchCmd(this@run, false) }
                }
            }
            println("allQuerySize:${allQueryData.size}")
            val allResult = hashMapOf<String, Any>()
            val allSucceed = readTargetParams(allQueryData, handler)
            // _hintEvent has no replay, so if nothing is collecting when this runs, the message is
            // dropped.
            _hintEvent.emit(if (allSucceed) "读取完成" else "读取完成，部分数据读取失败")
        }
    }

}
