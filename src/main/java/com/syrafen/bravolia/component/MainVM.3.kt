package com.syrafen.bravolia.component

import co.touchlab.kermit.Logger
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.buz.DefaultSerialHandler
import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.getPlatform
import com.syrafen.bravolia.hexFormat
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel
import kotlin.text.toHexString
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainVM {
    private val scope = CoroutineScope(Dispatchers.Main)

    // 系统信息属性列表
    private val _systemInfoPropertyDatas = MutableStateFlow<List<PropertyVo>>(listOf())

    // 可用的串口数据
    private val _ports = MutableStateFlow<List<String>>(listOf())

    // 选择的串口名称
    private val _selectPort = MutableStateFlow("")

    // 选择的波特率
    private val _selectBaudRate = MutableStateFlow<Int>(115200)

    // 串口是否已打开
    private val _isOpen = MutableStateFlow(false)

    // 通讯是否成功
    private val _hb = MutableStateFlow(false)

    // 心跳任务
    private var job: Job? = null

    val saveEvent: SharedFlow<Pair<Boolean, Throwable>>

    // 提示信息事件
    private val _hintEvent = MutableSharedFlow<String>()
    val hintEvent: SharedFlow<String> = _hintEvent.asSharedFlow()

    val progress: StateFlow<Boolean>

    val otaEvent: SharedFlow<Boolean>

    // 机型列表
    private val _models = MutableStateFlow<List<SerialModelWrapper>>(listOf())
    // 模型选择列表
    val models: StateFlow<List<String>>
    // 选择的模型位置
    private val _pos = MutableStateFlow(0)

    val modelInfo: StateFlow<SerialModelInfo>

    private val platform = getPlatform()
    // 与设备模型对应的串行处理程序映射
    private val handlerMap: HashMap<SerialModel, ISerialHandler> =
        HashMap<SerialModel, ISerialHandler>()

    // 心跳：循环发送查询指令，根据是否有回应更新通讯状态
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun startHeartBeat() {
        // Cancels any earlier loop so only one heartbeat writes to the port at a time.
        stopHeartBeat()
        // Runs on Dispatchers.IO because write, read and Thread.sleep block the thread.
        job = scope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            while (isActive) {
                try {
                    // Uses the model at index _pos; an out-of-range index throws and is caught
                    // below.
                    val handler = getSerialHandler(_models.value[_pos.value].model)
                    val systemCodeList = _systemInfoPropertyDatas.value.map { it.paramId }
                    println(systemCodeList.reduce { acc, string -> "$acc $string" })
                    val systemQueryData = handler.queryBatchCmd(systemCodeList, true)
                    println("allQuerySize:${systemQueryData.size}")
                    Logger.d { systemQueryData.getOrNull(0)?.toHexString(hexFormat) ?: "" }
                    // When the batch yields no command, continue restarts the loop at once,
                    // skipping the one-second sleep below.
                    val targetData = systemQueryData.getOrNull(0) ?: continue
                    platform.write(targetData, 1000)
                    val lengthByteArray = ByteArray(100)
                    val lengthData = platform.read(lengthByteArray, lengthByteArray.size, 100)
                    // Any nonzero byte count from this read, up to 100 bytes within 100 ms, counts
                    // as a reply; the content is not checked.
                    _hb.value = lengthData != 0L
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here.
                    Thread.currentThread().interrupt()
                    Logger.d("in HeartBeat catch  ${e.message ?: "Error"}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Toggles the port; a failed open leaves _isOpen false and emits a hint instead.
     */
    fun updateIsOpen() {
        if (!_isOpen.value) {
            val result = platform.open(_selectPort.value, _selectBaudRate.value, 1000)
            if (!result) {
                scope.launch {
                    _hintEvent.emit("打开串口失败")
                }
                return
            }
        } else {
            platform.close()
        }
        // Reached only after a successful open or after close.
        _isOpen.value = !_isOpen.value
    }

    // 更新选定的波特率
    fun updateSelectBaudRate(rate: Int) {
        _selectBaudRate.value = rate
    }

    // 更新选定的串口
    fun updateSelectPort(sPort: String) {
        _selectPort.value = sPort
    }

    // 更新可用端口列表
    fun updatePorts() {
        _ports.value = getPlatform().getSerialPorts()
    }

    // 从映射中获取指定模型的处理程序。
    private fun getSerialHandler(model: SerialModel): ISerialHandler {
        // Creates at most one handler per model and reuses it on later calls.
        if (handlerMap.containsKey(model)) {
            return handlerMap[model]!!
        }
        // 如果地图中不存在该模型，则创建一个新的处理程序。
        handlerMap[model] = DefaultSerialHandler(model)
        return handlerMap[model]!!
    }

    /**
     * 为设备系统参数获取数据点
     * [showToast] 是否弹出toast提示
     */
    fun readSystemParams(showToast: Boolean = true)  {
        // Any uncaught failure is printed, and its message is emitted as a hint only when
        // showToast is true.
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
            if (showToast) {
                scope.launch {
                    _hintEvent.emit(throwable.message ?: "未知异常")
                }
            }
        }) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            // 从指定的系统信息属性数据中提取代码。
            val systemCodeList = _systemInfoPropertyDatas.value.map { it.paramId }
            // reduce throws on an empty list, so an empty list is printed as "is empty" instead.
            println( systemCodeList.takeIf { it.isEmpty() }?.let { "is empty" } ?:systemCodeList.reduce { acc, string -> "$acc $string" } )
            // 根据批处理命令获取串行数据。
            val systemQueryData = handler.queryBatchCmd(systemCodeList, true)

            println("allQuerySize:${systemQueryData.size}")

            // 从所有命令中获取原始数据，然后调用子函数
            val allSucceed = readTargetParams(systemQueryData, handler)
            // 在读取完成后，弹出成功完成提示框
            if (showToast) _hintEvent.emit(if (allSucceed) "读取完成" else "读取完成，部分数据读取失败")
        }
    }
}
