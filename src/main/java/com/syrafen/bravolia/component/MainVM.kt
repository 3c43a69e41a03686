/*
 * Keeps the state behind a serial-port parameter tool and runs every exchange with the device. A
 * list of model wrappers and a selected index feed _current, which refills five property lists and
 * the control list from the chosen model, and user edits land in each entry's set fields. Read
 * methods build query frames through an ISerialHandler, send them one at a time with serialOp and
 * merge the parsed replies back into the lists, while set methods turn set fields into command
 * frames and then read back. serialOp and the heartbeat loop share one mutex around each
 * write-then-read pair, and OTA stops the heartbeat before it starts. Before most changes to the
 * model list or selection, stateFlowToModel copies pending edits into the current model, because
 * _current reloads the lists from the model on every change.
 */
package com.syrafen.bravolia.component

import bravolia.shared.generated.resources.Res
import co.touchlab.kermit.Logger
import com.syrafen.bravolia.ParamCategory
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.buz.DefaultSerialHandler
import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.buz.OP
import com.syrafen.bravolia.buz.SerialResult
import com.syrafen.bravolia.getPlatform
import com.syrafen.bravolia.hexFormat
import com.syrafen.bravolia.model.ControlVo
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.model.SerialModelChild
import com.syrafen.bravolia.model.SerialModelItem
import com.syrafen.bravolia.utils.AppEventBus
import com.syrafen.bravolia.utils.checkCrc
import com.syrafen.bravolia.utils.crc16CcittBitwise
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absoluteFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.atomicMove
import io.github.vinceglb.filekit.delete
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.parent
import io.github.vinceglb.filekit.readBytes
import io.github.vinceglb.filekit.readString
import java.util.UUID
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * platform carries the port I/O used here: open, close, write with a timeout, read into a buffer
 * with a byte limit and timeout, the port list at construction and the download folder for new
 * models.
 */
@OptIn(ExperimentalResourceApi::class)
class MainVM(
    private val platform: Platform,
    private val eventBus: AppEventBus,
) {

    /**
     * Launches run on the main dispatcher unless they switch. SupervisorJob keeps one failed
     * launch from cancelling the others, and most launches pass their own exception handler so
     * that a failure becomes a hint or event.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    //----------------------------------------------动态数据
    /**
     * 功能测试数据
     */
    private val _normalPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
    /**
     * Every list is replaced as a whole (map and copy), never changed in place, so the StateFlow
     * sees a new value and emits it; the same holds for the other four lists below.
     */
    val normalPropertyDatas = _normalPropertyDatas.asStateFlow()

    /**
     * 除霜数据
     */
    private val _defrostPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
    val defrostPropertyDatas = _defrostPropertyDatas.asStateFlow()

    /**
     * 告警数据
     */
    private val _alarmPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
    val alarmPropertyDatas = _alarmPropertyDatas.asStateFlow()


    /**
     * 系统配置信息
     */
    private val _configPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
    val configPropertyDatas = _configPropertyDatas.asStateFlow()

    /**
     * 系统信息
     */
    private val _systemInfoPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
    val systemInfoPropertyDatas = _systemInfoPropertyDatas.asStateFlow()


    /**
     * 当前版本
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val version = _systemInfoPropertyDatas.map { list ->
        list.find {
            // Picks the system-info entry whose paramId is "vfw", or null when there is none. It
            // updates whenever readTargetParams or a model load replaces the system-info list, and
            // Eagerly keeps version.value current even without collectors.
            it.paramId == "vfw"
        }
    }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Replaced by modelToStateFlow each time _current switches to a model from _models.
     */
    val _controlDatas = MutableStateFlow(listOf<ControlVo>())
    val controlDatas = _controlDatas.asStateFlow()

    /**
     * OTA地址
     */
    private val _otaPath = MutableStateFlow("请选择固件")
    val otaPath = _otaPath.asStateFlow()
    /**
     * Byte offset into the firmware of the next status-1 chunk; doOtaInner resets it to 0 at the
     * start of every attempt and combineOTAData advances it.
     */
    private var otaOffset: Int = 0
    /**
     * Most firmware bytes carried by one status-1 frame, which then totals 6 + 4 + 240 + 2 = 252
     * bytes.
     */
    private val DEFAULT_PACKAGE_SIZE = 240
    //-----------------------------------------------其它
    /**
     * 端口
     */
    private val _ports = MutableStateFlow(platform.getSerialPorts())
    val ports = _ports.asStateFlow()

    /**
     * 选择的端口
     */
    private val _selectPort = MutableStateFlow(if (_ports.value.isEmpty()) "" else _ports.value[0])
    /**
     * First scanned port, or an empty string when no port was found at construction.
     */
    val selectPort = _selectPort.asStateFlow()

    /**
     * 波特率
     */
    private val _baudRates = MutableStateFlow(listOf(4800, 9600, 115200, 460800))
    val baudRates = _baudRates.asStateFlow()

    /**
     * 选择的波特率
     */
    private val _selectBaudRate = MutableStateFlow(_baudRates.value[2])
    /**
     * Index 2 of the list above, so the default rate is 115200.
     */
    val selectBaudRate = _selectBaudRate.asStateFlow()

    /**
     * 是否打开
     */
    private val _isOpen = MutableStateFlow(false)
    val isOpen = _isOpen.asStateFlow()

    /**
     * 心跳
     */
    private val _hb = MutableStateFlow(false)
    val hb = _hb.asStateFlow()
    /**
     * At most one heartbeat loop runs, because startHeartBeat stops and joins the previous job
     * before launching a new one.
     */
    private var heartBeatJob: Job? = null

    /**
     * Held by serialOp and by the heartbeat loop for a whole write-and-read, so the two do not
     * interleave their writes and reads.
     */
    private val mutex = Mutex()

    /**
     * No replay and no buffer: emit waits for active collectors, and an event sent while nothing
     * collects is dropped.
     */
    internal val _saveEvent = MutableSharedFlow<Pair<Boolean, Throwable?>>()
    val saveEvent = _saveEvent.asSharedFlow()

    /**
     * One extra slot with DROP_OLDEST means tryEmit succeeds, as in the init error handler, and
     * emit does not suspend; in a burst a slow collector only gets the newest hint it has not yet
     * taken.
     */
    internal val _hintEvent = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val hintEvent = _hintEvent.asSharedFlow()

    /**
     * True while an OTA run is under way; doOta clears it on success, and doOtaInner or the OTA
     * handler clears it on failure.
     */
    internal val _progress = MutableStateFlow(false)
    val progress = _progress.asStateFlow()

    /**
     * Carries true after a finished upgrade and false when the device rejects the start command or
     * all attempts fail.
     */
    internal val _otaEvent = MutableSharedFlow<Boolean>()
    val otaEvent = _otaEvent.asSharedFlow()

    /**
     * ignoreUnknownKeys and isLenient let model files with extra fields or loose syntax decode;
     * with explicitNulls off, null properties are left out when encoding and missing nullable ones
     * decode as null.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        allowStructuredMapKeys = true

        allowSpecialFloatingPointValues = true
        // 注意，以下约束为True时，编码时将会忽略这些值，但是解析时会将json中的值转换为上述约束的默认值。
        // 所以编码时需要注意避免使用这些默认值，否则可能导致数据丢失
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Base name of the bundled template; with defaultExtension it forms files/default.json, which
     * loadInnerModel and newModel read from resources.
     */
    private val defaultJsonName = "default"

    private val defaultExtension = ".json"

    // 属性机型
    internal val _models = MutableStateFlow(emptyList<SerialModelWrapper>())

    /**
     * Only the names are exposed, in list order, so a position in this list is the value
     * modelSelect expects for _pos.
     */
    val models = _models.map { it.map { it.name } }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Returned by _current when _pos is -1 or past the end of _models. modelToStateFlow is not
     * called for it, so the property lists keep whatever they last held, while modelInfo shows the
     * name mock.
     */
    private val mockModelWrapper =
        SerialModelWrapper(
            SerialModel(
                "mock",
                SerialModelChild("mock", mutableListOf()),
                SerialModelChild("mock", mutableListOf()),
                SerialModelChild("mock", mutableListOf()),
                SerialModelChild("mock", mutableListOf()),
                SerialModelChild("mock", mutableListOf())
            ),
            "mock"
        )

    /**
     * modelReset writes a fresh random UUID here so combine runs again and reloads the lists even
     * when the rebuilt model list equals the old one, which a StateFlow would not emit.
     */
    private val _forceChange = MutableStateFlow("")

    /**
     * Index of the selected wrapper in _models; -1 until init has loaded the default model and set
     * it to 0.
     */
    internal val _pos = MutableStateFlow(-1)
    /**
     * Cold flow: its body, including the list reload, runs only while collected, which modelInfo's
     * Eagerly stateIn does from construction on. It runs again on any change to _pos, _models or
     * _forceChange.
     */
    private val _current = combine(_pos, _models, _forceChange) { index, models, _ ->
        Logger.e("_current changed")
        if (index == -1) return@combine mockModelWrapper
        if (index >= models.size) return@combine mockModelWrapper
        val target = models[index]

        // Overwrites every property list and the controls with the model's stored values, so
        // pending edits not yet copied back by stateFlowToModel are lost; callers that switch or
        // reorder models call stateFlowToModel first.
        modelToStateFlow(target.model)
        target
    }

    /**
     * Starts with an empty name and path and inner true until _current first emits.
     */
    val modelInfo = _current.map {
        SerialModelInfo(
            it.name,
            it.path,
            it.inner
        )
    }.stateIn(scope, SharingStarted.Eagerly, SerialModelInfo("", "", true))

    /**
     * Loads the bundled model on the IO dispatcher; a decode or resource failure goes to the
     * handler, which logs it and raises a hint. Setting _pos to 0 after _models makes _current
     * fill the lists from that model.
     */
    init {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.i("加载默认模型失败：${throwable} ${throwable.message}")
            _hintEvent.tryEmit("加载默认模型失败：${throwable} ${throwable.message}")
        } + Dispatchers.IO) {
            val model = loadInnerModel(defaultJsonName)
            _models.value = listOf(model)
            _pos.value = 0

            println("MainComponent eventbus:${eventBus.hashCode()}")
        }


    }

    /**
     * Caches one DefaultSerialHandler per SerialModel, so every command for an equal model goes
     * through the same handler instance.
     */
    private val handlerMap = HashMap<SerialModel, ISerialHandler>()

    /**
     * Suffix of the next generated name; the first newModel call produces UnName-1.
     */
    private var newModelIndex = 1

    fun updateOtaPath(path: String) {
        _otaPath.value = path
    }

    /**
     * Runs an upgrade with progress shown. The heartbeat is stopped and joined first because
     * doOtaInner writes and reads the port directly, outside the mutex, and a heartbeat frame sent
     * in between would mix with the upgrade frames.
     */
    fun doOta() {
        scope.launch(OtaExceptionHandler(this)) {
            _progress.value = true
            // 升级期间停止心跳，结束后串口仍打开时恢复
            stopHeartBeat()
            try {
                // up to 5 attempts, stop after the first successful one
                for (attempt in 0 until 5) {
                    try {
                        doOtaInner()
                        break
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The fifth failure is thrown on, so OtaExceptionHandler clears progress and
                        // emits false.
                        if (attempt == 4) throw e
                        delay(1000)
                    }
                }

                // Reached only after a success. _otaEvent then emits true.
                println("OTA end")
                delay(1000)
                // Each readSystemParams call launches its own coroutine, so _progress is cleared
                // right after the second read is launched, without waiting for either read to
                // finish.
                readSystemParams()
                delay(1000)

                readSystemParams()
                _progress.value = false
                _otaEvent.emit(true)
            } finally {
                // Runs on success and on failure, so a port that is still open gets its heartbeat
                // back either way.
                if (_isOpen.value) startHeartBeat()
            }

        }
    }

    /**
     * Drives the device-side upgrade: a control command with the pair "4" to "1" sent through
     * serialOp starts it, then frames go out in three stages: status 0 with the file size, status
     * 1 with chunks of up to 240 bytes, and status 2 to finish. A frame is accepted by a 10-byte
     * reply with 0x07 at byte 6 and 0x00 at byte 7, and is sent at most four times.
     */
    private suspend fun doOtaInner() {
        withContext(Dispatchers.IO) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val ctrlOp = handler.controlCmd("4" to "1")
            val ctrlRes = serialOp(ctrlOp, handler)
            println("op: ${ctrlRes.op} success:${ctrlRes.isSuccess}  data:${ctrlRes.data}")
            if (ctrlRes.isSuccess) {
                val f = PlatformFile(_otaPath.value)
                val fileBytes = f.readBytes()
                var status = 0 //0-设置sn 1-ota传输 2-帧总结
                // Reset on every attempt, so a retry from doOta restarts the transfer at the first
                // byte.
                otaOffset = 0
                val readTimeout = 100
                while (true) {
                    //发送
                    val sendData = combineOTAData(status, fileBytes)
                    println(sendData.toHexString())
                    var cmdFailCount = 0 //命令错误
                    while (cmdFailCount < 4) {
                        platform.write(sendData, 1000) //发送
                        //接收
                        var dataByteArrayIndex = 0
                        // The device's reply to each frame is expected to be exactly 10 bytes.
                        val resultData = ByteArray(10)
                        val rcvData = ByteArray(resultData.size)
                        // Reads up to 10 bytes within 100 ms; a shorter read is kept and completed
                        // by the loop below.
                        var rcvLength = platform.read(rcvData, resultData.size.toLong(), readTimeout)
                        rcvData.copyInto(
                            resultData, dataByteArrayIndex,
                            0, rcvLength.toInt()
                        )
                        dataByteArrayIndex += rcvLength.toInt()
                        var tryCount = 0
                        //如果小于10 等等 再读
                        while (tryCount < 4 && dataByteArrayIndex < resultData.size) {
                            if (tryCount != 3 && status == 0) {
                                delay(300)
                            } else if (tryCount == 3) {
                                throw Exception("ota read error")
                            }
                            rcvLength = platform.read(rcvData, resultData.size.toLong(), readTimeout)
                            rcvData.copyInto(
                                resultData, dataByteArrayIndex,
                                0, rcvLength.toInt()
                            )
                            dataByteArrayIndex += rcvLength.toInt()
                            println("try count:$tryCount")
                            tryCount++
                        }
                        // Frames go out with command 0x06 at byte 6 and the reply must carry 0x07
                        // there; any other value ends the attempt at once, without a resend.
                        if (resultData[6] != 0x7.toByte()) {
                            val s = resultData.toHexString(hexFormat)
                            throw Exception("OTA Rcv Error $s")
                        }
                        //帧状态正确
                        if (resultData[7] == 0x0.toByte()) {
                            break
                        }
                        if (cmdFailCount == 3) {
                            //OTA 失败
                            val s = resultData.toHexString(hexFormat)
                            println(s)
                            throw Exception("OTA Try 3 times Error")
                        }
                        cmdFailCount++
                    }
                    // The stage moves on after each accepted frame. A 500-byte file sends the size
                    // frame, chunks at offsets 0, 240 and 480 (the last one 20 bytes), then, once
                    // otaOffset reaches 500, the status-2 frame, whose acceptance ends the
                    // transfer; an empty file goes from one zero-length chunk straight to stage 2.
                    if (status == 0) {
                        status = 1
                    } else if (status == 1 && otaOffset >= fileBytes.size) {
                        status = 2
                    } else if (status == 2) {
                        return@withContext
                    }
                }
            } else {
                // On a rejected start the failure is signalled here, and the throw sends doOta
                // into its next attempt, so each rejected attempt emits false again.
                _progress.value = false
                _otaEvent.emit(false)
                throw Exception("OTA失败")
            }
        }
    }

    /**
     * Builds one upgrade frame. Bytes 2 to 5 hold the full frame length big-endian, header and CRC
     * included; byte 6 is command 0x06, byte 7 the stage, and the last two bytes a big-endian
     * CRC-16. Bytes 8 and 9 carry only the low 16 bits of the file size or offset.
     */
    private fun combineOTAData(status: Int, fileData: ByteArray): ByteArray {
        //aa 5a len len len len cmd status d0 d1 [crc]
        // 0  1  2   3   4   5   6   7      8  9  10 11 10+len
        var data = ByteArray(0)
        // A 500-byte file goes out as 240, 240 then 20 bytes. The last chunk is whatever remains.
        val thisPackageSize = if (otaOffset + DEFAULT_PACKAGE_SIZE > fileData.size)
            fileData.size - otaOffset else DEFAULT_PACKAGE_SIZE
        when (status) {
            0 -> {
                // Six header bytes, command, status, two size bytes and two CRC bytes. A 500-byte
                // file gives 01 F4 at bytes 8 and 9 and a length field of 00 00 00 0C.
                val length = 6 + 4 + 2
                data = ByteArray(length)
                data[8] = (fileData.size shr 8 and 0xff).toByte() //长度
                data[9] = (fileData.size and 0xff).toByte()//长度
            }

            1 -> {
                // Header, command, status and two offset bytes, then the chunk and the CRC; a
                // 20-byte final chunk gives a 32-byte frame.
                val length = 6 + 4 + thisPackageSize + 2
                data = ByteArray(length)
                data[8] = (otaOffset shr 8 and 0xff).toByte() //偏移 起始地址
                data[9] = (otaOffset and 0xff).toByte()//偏移 起始地址
                //拷贝数据
                fileData.copyInto(data, 10, otaOffset, otaOffset + thisPackageSize)
                // Because the offset advances here, every call with status 1 moves further through
                // the file, which is why doOtaInner calls this once per frame.
                otaOffset += thisPackageSize
            }

            else -> {
                // Header, command, status and CRC only, 10 bytes.
                val length = 6 + 2 + 2
                data = ByteArray(length)
            }
        }

        data[0] = 0xaa.toByte()
        data[1] = 0x5a.toByte()
        data[2] = (data.size shr 24 and 0xff).toByte() //长度
        data[3] = (data.size shr 16 and 0xff).toByte() //长度
        data[4] = (data.size shr 8 and 0xff).toByte() //长度
        data[5] = (data.size and 0xff).toByte() //长度
        data[6] = 0x6
        data[7] = status.toByte()
        // The whole array is passed while its last two bytes are still zero, and the result is
        // then written into them.
        val checkSum = crc16CcittBitwise(data)
        data[data.size - 2] = (checkSum shr 8 and 0xff).toByte() //crc
        data[data.size - 1] = (checkSum and 0xff).toByte() //crc
        println("Offset:$otaOffset")
        return data
    }

    /**
     * Cancels and then joins, so the caller resumes only once the loop has ended; since the loop
     * blocks in Thread.sleep, this can take up to about one loop cycle.
     */
    private suspend fun stopHeartBeat() {
        heartBeatJob?.cancel()
        heartBeatJob?.join()
        heartBeatJob = null
    }

    // 心跳：循环发送查询指令，根据是否有回应更新通讯状态
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun startHeartBeat() {
        // Every second, builds the system-info query frames and sends only the first. Any reply
        // bytes within 100 ms mark the link as up and zero bytes mark it down; the reply is
        // neither parsed nor CRC-checked.
        stopHeartBeat()
        heartBeatJob = scope.launch(Dispatchers.IO + StackTracePrintingExceptionHandler()) {
            while (isActive) {
                try {
                    val handler = getSerialHandler(_models.value[_pos.value].model)
                    val systemCodeList = _systemInfoPropertyDatas.value.map { it.paramId }
                    println(systemCodeList.reduce { acc, string -> "$acc $string" })
                    val systemQueryData = handler.queryBatchCmd(systemCodeList, true)
                    println("allQuerySize:${systemQueryData.size}")
                    Logger.d { systemQueryData.getOrNull(0)?.toHexString(hexFormat) ?: "" }
                    val targetData = systemQueryData.getOrNull(0) ?: continue
                    mutex.withLock {
                        platform.write(targetData, 1000)
                        val replyByteArray = ByteArray(100)
                        val replyLength = platform.read(replyByteArray, replyByteArray.size.toLong(), 100)
                        _hb.value = replyLength != 0L
                    }
                    // Thread.sleep blocks the IO thread instead of suspending, so a cancel is
                    // noticed only at the next isActive check.
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that the exception cleared.
                    Thread.currentThread().interrupt()
                    Logger.d("in HeartBeat catch  ${e.message ?: "Error"}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Toggles the port. Opening uses the selected port and baud rate with a 1000 ms timeout; on
     * failure a hint is raised and _isOpen stays false, and on success the heartbeat is launched.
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
            scope.launch { startHeartBeat() }
        } else {
            // 停止心跳后通讯状态置为断开
            scope.launch { stopHeartBeat(); _hb.value = false }
            // Closes right away on the calling thread, while the heartbeat stop launched above
            // runs later in the scope.
            platform.close()
        }
        // Reached only after a successful open or a close, so the flag follows the port's state.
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
        // Rescans ports; the selected port is left as it was, so it may name a port that is no
        // longer listed.
        _ports.value = getPlatform().getSerialPorts()
    }

    // 从映射中获取指定模型的处理程序。
    internal fun getSerialHandler(model: SerialModel): ISerialHandler {
        // A model missing from the map gets a new DefaultSerialHandler, which is stored and
        // returned; later calls with an equal model get the same one.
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
        // Any uncaught failure is printed, and a hint is emitted only when showToast is true.
        scope.launch(ReadSystemParamsExceptionHandler(this, showToast)) {
            // The selected model fixes which handler builds and parses frames; an empty list or a
            // _pos out of range throws into the handler.
            val handler = getSerialHandler(_models.value[_pos.value].model)
            // 从指定的系统信息属性数据中提取代码。
            val systemCodeList = _systemInfoPropertyDatas.value.map { it.paramId }
            // The empty check comes first because reduce throws on an empty list.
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

    fun readTCSingleParams(paramCategory: ParamCategory) {
        // Any exception in the block, such as an empty list or an out-of-range position, ends up
        // in the handler, which prints it and emits the read failure hint.
        scope.launch(ReadTCSingleParamsExceptionHandler(this)) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            // Each category goes through the same steps: take that list's ids, print them joined
            // by spaces, and build query frames with false as the second argument. System info is
            // not one of these categories.
            val allQueryData = when(paramCategory) {
                ParamCategory.F_CLASS -> {
                    _normalPropertyDatas.value.map {
                        it.paramId
                    }.apply {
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
            val allSucceed = readTargetParams(allQueryData, handler)
            _hintEvent.emit(if (allSucceed) "读取完成" else "读取完成，部分数据读取失败")
        }
    }

    /***
     * 读取机组参数
     */
    fun readTCParams() {
        scope.launch(ReadTCParamsExceptionHandler(this)) {
            // The model is chosen by the current _pos. An index outside _models throws, and like
            // any failure in this block it reaches the handler, which emits the read failure hint.
            val serialHandler: ISerialHandler = getSerialHandler(_models.value[_pos.value].model)
            // Queries for all four lists are gathered first, in config, normal, alarm, defrost
            // order, and sent in one readTargetParams pass, so the lists are updated together once
            // all replies are in.
            val allRequest = mutableListOf<ByteArray>()
            val configIds = _configPropertyDatas.value.map { it.paramId }
            println(configIds.reduce { a, b -> "$a $b" })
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
            val readSuccess = readTargetParams(allRequest, serialHandler)
            _hintEvent.emit(
                if (readSuccess) {
                    "读取完成"
                } else {
                    "读取完成，部分数据读取失败"
                }
            )
        }
    }

    /**
     * Sends each query frame in order through serialOp and merges every parsed key-value map, a
     * later reply overwriting an earlier one for the same key. A reply that fails the CRC or
     * parses as unsuccessful only turns the result false; an exception from serialOp, such as a
     * timeout, stops the loop and propagates, leaving all lists unchanged.
     */
    private suspend fun readTargetParams(
        dataList: List<ByteArray>,
        handler: ISerialHandler
    ): Boolean {
        val allResult = HashMap<String, String>()
        var success = true
        dataList.forEachIndexed { index, bytes ->
            val result = serialOp(bytes, handler)
            println("op: ${result.op} success:${result.isSuccess}  data:${result.data}  index:${index}")
            if (result.isSuccess) {
                allResult.putAll(result.data)
            } else {
                success = false
            }
        }

        // 根据查询结果更新 UI 显示
        _systemInfoPropertyDatas.value = _systemInfoPropertyDatas.value.map {
            if (allResult.keys.contains(it.paramId)) {
                allResult[it.paramId]?.run {
                    it.copy(
                        rawValue = this,
                        displayValue = this,
                        displaySetValue = this,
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
        scope.launch(ResetToFactoryExceptionHandler(this)) {
            // Sends control command "7" with an empty value; an unsuccessful reply is thrown so
            // that ResetToFactoryExceptionHandler reports it.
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
        // ControlSerialAction runs the whole exchange for the control at position pos; its
        // failures go to the handler together with controlVo.
        scope.launch(ControlExceptionHandler(this, controlVo)) {
            ControlSerialAction(this@MainVM, controlVo, pos)()
        }
    }

    fun setSystemParams() {
        scope.launch(SetSystemParamsExceptionHandler(this)) {
            val handler = getSerialHandler(_models.value[_pos.value].model)
            val setData = HashMap<String, String>()
            // Only entries with a non-empty rawSetValue are sent, and setBatchCmd gets true here
            // where the four parameter categories pass false. Unlike the other set methods,
            // nothing is read back afterwards.
            _systemInfoPropertyDatas.value.forEach {
                if (it.rawSetValue?.isNotEmpty() == true) {
                    setData[it.paramId] = it.rawSetValue!!
                }
            }
            println(setData)
            val setByteDatas = handler.setBatchCmd(setData, true)
            if (setByteDatas.isNotEmpty()) {
                var success = true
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
                // Throwing routes this through the exception handler, which shows the failure hint.
                throw Exception("无下发内容")
            }
        }
    }

    /**
     * 设置某一分类的参数
     */
    fun setTcSingleParams(category: ParamCategory) {
        scope.launch(SetTcSingleParamsExceptionHandler(this)) {

            // An empty model list or an out-of-range position throws here. The exception handler
            // shows 设置参数失败, and nothing is read back.
            val handler = getSerialHandler(_models.value[_pos.value].model)
            // Any non-null rawSetValue of the chosen category is sent, empty strings included,
            // unlike setSystemParams, which skips them.
            val data = HashMap<String, String>()
            when (category) {
                ParamCategory.F_CLASS -> {
                    _normalPropertyDatas.value.forEach {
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
                val result = serialOp(it, handler)
                // Pauses 100 ms after each reply before the next frame goes out.
                delay(100)
                println("op: ${result.op} success:${result.isSuccess} " + " data:${result.data}  ")
                if (!result.isSuccess) success = false
            }
            println("set result:$success")
            _hintEvent.emit(if (success) "下发成功" else "下发完成，部分数据设置失败")
            // Launches a separate read of the same category, which emits its own hint after this
            // one.
            readTCSingleParams(category)
        }


    }

    /**
     * 1.设置所有分类的参数 2.读取所有参数
     */
    fun setTCParams() {
        scope.launch(SetTcParamsExceptionHandler(this)) {

            val handler = getSerialHandler(_models.value[_pos.value].model)
            // All four lists go into one map, in config, defrost, alarm, normal order; a paramId
            // in more than one list keeps the value from the later list.
            val data = HashMap<String, String>()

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
                val result = serialOp(it, handler)
                delay(100)
                println("op: ${result.op} success:${result.isSuccess} " + " data:${result.data}  ")
                if (!result.isSuccess) success = false
            }



            println("set result:$success")
            _hintEvent.emit(if (success) "下发成功" else "下发完成，部分数据设置失败")
            // Reads back all four categories in a new coroutine; its hint follows this one.
            readTCParams()

        }
    }

    fun testModelSize(){
        // Selects the first model, which reloads the lists through _current when _pos changes,
        // then prints the size of _models and of the names list.
        _pos.update { 0 }
        println(_models.value.size)
        println(models.value.size)
    }

    /**
     * Reads files/<jsonName>.json from the bundled resources, decodes it with the shared Json
     * settings and wraps it under jsonName; decoding errors propagate to the caller.
     */
    private suspend fun loadInnerModel(jsonName: String): SerialModelWrapper =
        SerialModelWrapper(
            json.decodeFromString<SerialModel>(
                Res.readBytes("files/$jsonName$defaultExtension").decodeToString()
            ), jsonName
        )

    private suspend fun modelToStateFlow(model: SerialModel) {
        // modelToStateFlowAllProperty must return five lists in the order normal, alarm, config,
        // defrost, system info, since the indices below depend on it. Both lists are built on the
        // IO dispatcher, while the StateFlows are set in the caller's context.
        val allProperty = withContext(Dispatchers.IO) { modelToStateFlowAllProperty(model) }
        _normalPropertyDatas.value = allProperty[0]
        _alarmPropertyDatas.value = allProperty[1]
        _configPropertyDatas.value = allProperty[2]
        _defrostPropertyDatas.value = allProperty[3]
        _systemInfoPropertyDatas.value = allProperty[4]
        val controls = withContext(Dispatchers.IO) { modelToStateFlowControls() }
        _controlDatas.value = controls
    }

    /**
     * Copies pending set values back into the model as defaultValue, matched by code, changing the
     * wrapped SerialModel in place. Entries whose value is null or whose code is not in the
     * matching section are skipped, and temperatures are stored as display text (see
     * handleDisplayToDefaultValue).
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
        // Example: range 0~100 and unit C give "0~100(C)"; an enum8 item shows its range alone,
        // and a null range leaves only the unit part.
        val unit = if (item.dataType == "enum8") "" else "(${item.unit})"
        return "${item.range ?: ""}${unit}"
    }

    /**
     * Fills rawValue and displayValue only. Temperatures arrive in tenths, so raw "235" shows as
     * 23.5 and "-50" as -5.0; an enum8 raw "2" shows the desc of enum code 2, and an unknown code
     * or unparseable text is shown raw.
     */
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

    /**
     * One request-reply exchange under the mutex on the IO dispatcher: write the frame, find and
     * read a 6-byte header, read the rest of the frame by the length in the header, check the CRC
     * and let the handler parse the frame. Timeouts and short reads throw; only a CRC mismatch
     * returns an unsuccessful result.
     */
    internal suspend fun serialOp(data: ByteArray, handler: ISerialHandler): SerialResult =
        mutex.withLock { withContext(Dispatchers.IO) {
            platform.write(data, 1000)
            val revByteSize = 6
            val readHeadTimeout = 20
            val readLeftTimeout = 50
            val lengthByteArray = ByteArray(revByteSize)
            // Keep reading until the frame starts with the 0xAA 0x5A header
            var lengthData = platform.read(lengthByteArray, revByteSize.toLong(), readHeadTimeout)
            // Whole 6-byte reads are discarded until one starts with AA 5A; the loop stops when a
            // read returns fewer than 2 bytes, and the check below then throws.
            while (lengthData >= 2 && !(lengthByteArray[0] == 0xaa.toByte() && lengthByteArray[1] == 0x5a.toByte())) {
                lengthData = platform.read(lengthByteArray, revByteSize.toLong(), readHeadTimeout)
            }
            if (lengthData != revByteSize.toLong()) {
                throw Exception("读取失败")
            }

            // The total frame length comes from bytes 4 and 5 only, big-endian, with the header
            // included: 00 10 means 16 bytes, so 10 remain after the header. Bytes 2 and 3 are not
            // used.
            val totalLength = ((lengthByteArray[4].toInt() and 0xFF) * 256) + (lengthByteArray[5].toInt() and 0xFF)
            val lackLength = totalLength - revByteSize
            println("totalLength:$totalLength  lackLength:$lackLength")
            // A length below 6 cannot even cover the header and is rejected.
            if (lackLength < 0) {
                throw Exception("读取失败")
            }
            val dataByteArray = ByteArray(lackLength)
            val revByteArray = ByteArray(lackLength)
            //转化
            var dataByteArrayIndex = 0
            var dataReturnLength = platform.read(revByteArray, lackLength.toLong(), readLeftTimeout)
            // coerceIn keeps a negative read result or an oversized count from copying outside the
            // buffers.
            var copyLength = dataReturnLength.toInt().coerceIn(0, lackLength - dataByteArrayIndex)
            revByteArray.copyInto(dataByteArray, dataByteArrayIndex, 0, copyLength)
            dataByteArrayIndex += copyLength

            // The first read is followed by up to three more; if the frame is still short when i
            // reaches 3, the exchange throws.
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


            // Header and body are joined so the CRC check and the parser see the whole frame; a
            // CRC mismatch gives OP.Unknow with failure and is not thrown.
            val allByteArray = ByteArray(lengthByteArray.size + dataByteArray.size)
            lengthByteArray.copyInto(allByteArray, 0)
            dataByteArray.copyInto(allByteArray, lengthByteArray.size)
            //校验crc
            if (!checkCrc(allByteArray)) {
                println("check crc failed")
                return@withContext SerialResult(OP.Unknow, false)
            }

            return@withContext handler.parse(allByteArray)
        } }

    fun modelSelect(pos: Int) {
        scope.launch {
            // Copies the current model's edits back before moving _pos, because the change makes
            // _current reload the lists from the newly selected model.
            val modelWrapper = _models.value[_pos.value]
            stateFlowToModel(modelWrapper)
            _pos.value = pos
        }
    }

    fun modelReset() {
        scope.launch(Dispatchers.Main) {
            // Rebuilds only the selected wrapper: a bundled one is reloaded from the default
            // template, one without a path is kept, one whose file is missing gets the default
            // content under its own name and path, and otherwise the file at path/name.json is
            // parsed again. stateFlowToModel is not called, so pending edits are dropped.
            _models.value = _models.value.mapIndexed { index, model ->
                if (_pos.value != index) return@mapIndexed model
                with(model) {
                    if (inner) return@mapIndexed loadInnerModel(defaultJsonName)
                    if (path == null) return@mapIndexed model
                    val modelFile = PlatformFile(PlatformFile(path), "$name$defaultExtension")
                    if (!modelFile.exists()) {
                        loadInnerModel(defaultJsonName).copy(name = model.name, path = path, inner = false)
                    } else {
                        val jsonStr = modelFile.readString()
                        val sModel = json.decodeFromString(SerialModel.serializer(), jsonStr)
                        SerialModelWrapper(
                            sModel, model.name, path, false
                        )
                    }
                }
            }
            // Makes _current reload the lists from the rebuilt model.
            _forceChange.value = UUID.randomUUID().toString()
        }
    }

    /**
     * update model name
     */
    fun updateModelName(name: String) {
        scope.launch {
            // Edits are saved first because replacing _models makes _current reload the lists from
            // the model.
            stateFlowToModel(_models.value[_pos.value])
            val oldName = _models.value[_pos.value].name
            _models.value = _models.value.mapIndexed { index, model ->
                if (index == _pos.value) model.copy(name = name) else model
            }
            // With a path, the file path/old.json is moved to path/new.json; a wrapper without a
            // path is only renamed in memory.
            _models.value[_pos.value].path?.let { path ->
                PlatformFile(PlatformFile(path), "$oldName$defaultExtension").atomicMove(
                    PlatformFile(PlatformFile(path), "$name$defaultExtension")
                )
            }
        }
    }
    fun deleteModel() {
        scope.launch {
            // A bundled model is left in place. Otherwise the file path/name.json is deleted and
            // then the wrapper is removed. _pos is not changed, so it then points at the following
            // wrapper, or past the end, where _current returns the mock wrapper and the lists keep
            // their values.
            val target = _models.value.getOrNull(_pos.value)
            if (target == null) return@launch
            if (target.inner) return@launch
            target.path?.let {
                PlatformFile(PlatformFile(it), "${target.name}$defaultExtension").delete(
                    false
                )
            }
            _models.value -= target
        }
    }

    //新建模板
    fun newModel() {
        scope.launch {
            val currentModelWrapper = _models.value[_pos.value]
            // Edits are saved first because inserting at index 0 below changes which wrapper _pos
            // points at and reloads the lists.
            stateFlowToModel(currentModelWrapper)

            val emptyJsonByteArray = Res.readBytes("files/${defaultJsonName}$defaultExtension")
            val emptyJson = emptyJsonByteArray.decodeToString()
            val unName = "UnName-$newModelIndex"
            val newModel = json.decodeFromString<SerialModel>(emptyJson)
            // The new wrapper is not bundled and its path is the download folder, so reset, rename
            // and delete later act on <download>/UnName-n.json.
            val newModelWrapper = SerialModelWrapper(
                model = newModel,
                name = unName,
                path = platform.getDownloadPath().absolutePath(),
                inner = false
            )
            // The counter advances only after the template has decoded, so names run UnName-1,
            // UnName-2 and so on, and a failed decode does not use up a number.
            newModelIndex++
            val currentModels = _models.value
            // _pos is not changed: at _pos 0 the new model becomes current, otherwise _pos now
            // points at the wrapper that was one place earlier.
            _models.value = currentModels.toMutableList().apply {
                add(0, newModelWrapper)
            }
        }

    }


    fun saveModel(file: PlatformFile) {
        // A failure reaches SaveModelExceptionHandler, which emits it as the save event.
        scope.launch(SaveModelExceptionHandler(this)) {
            // saveModelToFile does the write on the IO dispatcher; success is emitted only after
            // it returns without throwing.
            withContext(Dispatchers.IO) {
                saveModelToFile(file)
            }
            _saveEvent.emit(Pair(true, null))
            println(file.absolutePath())
        }


    }

    fun importModel(file: PlatformFile) {
        // Reads and decodes the chosen file on the IO dispatcher; failures go to
        // ImportModelExceptionHandler.
        scope.launch(Dispatchers.IO + ImportModelExceptionHandler()) {
            val wrapper = _models.value[_pos.value]
            stateFlowToModel(wrapper)
            val jsonString = file.readString()
            val model = json.decodeFromString<SerialModel>(jsonString)
            // replace removes every ".json" in the name, so "a.json.json" gives "a".
            val nameFromFile: String = file.name.replace(defaultExtension, "")
            // The parent folder becomes the path, so reset, rename and delete later find the file
            // as path/name.json. The import is inserted at index 0 as in newModel, with the same
            // effect on _pos.
            val modelWrapper =
                SerialModelWrapper(
                    model,
                    nameFromFile,
                    file.absoluteFile().parent()?.absolutePath(),
                    false
                )

            val list = _models.value
            _models.value = list.toMutableList()
                .apply { add(0, modelWrapper) }
        }
    }

    // 更新系统信息属性的设定值（第4到第7个属性字段都设为 value）
    fun updateSystemInfoSetValue(code: String, value: String) {
        // An unknown code leaves the list untouched; the value is stored as typed, without the
        // conversion that handleDisplayToSetValue applies.
        if (_systemInfoPropertyDatas.value.map { it.paramId }.contains(code))
            _systemInfoPropertyDatas.value = _systemInfoPropertyDatas.value.map {
                if (it.paramId == code) it.copy(
                    it.component1(),
                    it.component2(),
                    it.component3(),
                    value,
                    value,
                    value,
                    value
                ) else it
            }

    }

    // 在报警、常规、配置、除霜各属性列表中更新该属性的设定值
    fun updateConfigSetValue(code: String, value: String) {
        // A code present in several lists is updated in each, and each match goes through
        // handleDisplayToSetValue for its own data type.
        var vo: PropertyVo?
        vo = _alarmPropertyDatas.value.find { it.paramId == code }
        if (vo != null) {
            _alarmPropertyDatas.value = _alarmPropertyDatas.value.map {
                if (it.paramId == code) handleDisplayToSetValue(it, value) else it
            }
        }

        vo = _normalPropertyDatas.value.find { it.paramId == code }
        if (vo != null) {
            _normalPropertyDatas.value = _normalPropertyDatas.value.map {
                if (it.paramId == code) handleDisplayToSetValue(it, value) else it
            }
        }
        vo = _configPropertyDatas.value.find { it.paramId == code }
        if (vo != null) {

            _configPropertyDatas.value = _configPropertyDatas.value.map {
                if (it.paramId == code) handleDisplayToSetValue(it, value) else it
            }
        }
        vo = _defrostPropertyDatas.value.find { it.paramId == code }
        if (vo != null) {

            _defrostPropertyDatas.value = _defrostPropertyDatas.value.map {
                if (it.paramId == code) handleDisplayToSetValue(it, value) else it
            }
        }

    }

    private fun handleDisplayToDefaultValue(vo: PropertyVo): String? {
        // Temperature defaults are stored as display text (23.5 rather than 235); every other type
        // stores rawSetValue.
        return when (vo.dataType) {
            "string" -> vo.rawSetValue
            "enum8" -> vo.rawSetValue
            "int16" -> vo.rawSetValue
            "uint8" -> vo.rawSetValue
            "temperature" -> vo.displaySetValue
            else -> vo.rawSetValue

        }

    }

    // ==================== 生命周期 ====================

    fun onDestroy() {
        // A cancelled scope starts no new work, so every method here that launches does nothing
        // afterwards; call this only when the object is discarded.
        scope.cancel()
    }

    /**
     * Turns typed input into set fields. A temperature of "23.5" gives rawSetValue "235" (times
     * ten, truncated toward zero) and keeps "23.5" for display.
     */
    fun handleDisplayToSetValue(vo: PropertyVo, value: String): PropertyVo {
        return when (vo.dataType) {
            // 温度：显示值乘以 10 转换为 rawSetValue
            "temperature" -> {
                val temp = value.toFloatOrNull()
                if (temp != null) {
                    vo.copy(rawSetValue = (temp * 10).toInt().toString(), displaySetValue = value)
                } else {
                    // Unparseable text is still shown but clears rawSetValue.
                    vo.copy(rawSetValue = null, displaySetValue = value)
                }
            }
            // 枚举类型：根据 code 查找 desc 作为显示值
            "enum8" -> {
                // The typed code is stored raw even when it matches no entry; a match shows its
                // desc, so "1" shows the desc of enum code 1.
                val enumItem = vo.enumList.find { it.code == value.toIntOrNull() ?: -1 }
                if (enumItem != null) {
                    vo.copy(rawSetValue = value, displaySetValue = enumItem.desc)
                } else {
                    vo.copy(rawSetValue = value, displaySetValue = value)
                }
            }
            // 其他类型：直接赋值
            else -> {
                vo.copy(rawSetValue = value, displaySetValue = value)
            }
        }
    }
}
