package com.syrafen.bravolia.component

import com.syrafen.bravolia.ParamCategory
import com.syrafen.bravolia.model.PropertyVo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainVM {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val _normalPropertyDatas = MutableStateFlow<List<PropertyVo>>(listOf())

    private val _defrostPropertyDatas = MutableStateFlow<List<PropertyVo>>(listOf())
    private val _alarmPropertyDatas = MutableStateFlow<List<PropertyVo>>(listOf())
    private val _configPropertyDatas = MutableStateFlow<List<PropertyVo>>(listOf())
    /**
     * With no replay or buffer, a hint emitted while nobody collects is dropped, and emit suspends
     * until the current collectors take it.
     */
    private val _hintEvent = MutableSharedFlow<String>()
    private val _models = MutableStateFlow<List<SerialModelWrapper>>(listOf())
    private val _pos = MutableStateFlow(0)

    /**
     * 设置某一分类的参数
     */
    fun setTcSingleParams(category: ParamCategory) {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }
        scope.launch(exceptionHandler) {

            // An empty model list or an out-of-range position throws here. The exception handler
            // only prints it, so no hint is emitted and nothing is read back.
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val data = HashMap<String, String>()
            when (category) {
                ParamCategory.F_CLASS -> {
                    _normalPropertyDatas.value.forEach {
                        // Properties with no pending set value are left out of the batch.
                        it.rawSetValue?.let { value ->
                            data[it.paramId] = value
                        }
                    }
                }

                ParamCategory.C_CLASS -> {
                    _configPropertyDatas.value.forEach {
                        it.rawSetValue?.let { value ->
                            data[it.paramId] = value
                        }
                    }
                }

                ParamCategory.D_CLASS -> {
                    _defrostPropertyDatas.value.forEach {
                        it.rawSetValue?.let { value ->
                            data[it.paramId] = value
                        }
                    }
                }

                ParamCategory.A_CLASS -> {
                    _alarmPropertyDatas.value.forEach {
                        it.rawSetValue?.let { value ->
                            data[it.paramId] = value
                        }
                    }
                }
            }

            val cmds = handler.setBatchCmd(data, false)
            var success = true

            cmds.forEach {
                val e = serialOp(it, handler)
                // Commands are sent one after another with a 100 ms pause after each, so N
                // commands take at least N×100 ms.
                delay(100)
                println("op: ${e.op} success:${e.isSuccess} " + " data:${e.data}  ")
                // A failed command does not stop the rest. The result is true only if every
                // command succeeded.
                if (!e.isSuccess) success = false
            }
            println("set result:$success")
            _hintEvent.emit(if (success) "下发成功" else "下发完成，部分数据设置失败")
            // Parameters are read back even after a partial failure.
            readTCSingleParams(category)
        }


    }

    /**
     * 1.设置所有分类的参数 2.读取所有参数
     */
    fun setTCParams() {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }
        scope.launch(exceptionHandler) {

            val handler = getSerialHandler(_models.value[_pos.value].model)
            val data = HashMap<String, String>()

            // Categories go into one map in this order. A paramId present in more than one list
            // keeps the value from the later list, so the normal list wins.
            _configPropertyDatas.value.forEach {
                it.rawSetValue?.let { value ->
                    data[it.paramId] = value
                }
            }

            _defrostPropertyDatas.value.forEach {
                it.rawSetValue?.let { value ->
                    data[it.paramId] = value
                }
            }

            _alarmPropertyDatas.value.forEach {
                it.rawSetValue?.let { value ->
                    data[it.paramId] = value
                }
            }

            _normalPropertyDatas.value.forEach {
                it.rawSetValue?.let { value ->
                    data[it.paramId] = value
                }
            }

            println(data)
            val cmds = handler.setBatchCmd(data, false)
            var success = true

            cmds.forEach {
                val e = serialOp(it, handler)
                delay(100)
                println("op: ${e.op} success:${e.isSuccess} " + " data:${e.data}  ")
                if (!e.isSuccess) success = false
            }



            println("set result:$success")
            _hintEvent.emit(if (success) "下发成功" else "下发完成，部分数据设置失败")
            readTCParams()

        }
    }

}
