package com.syrafen.bravolia.component

import co.touchlab.kermit.Logger
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.buz.ISerialHandler
import com.syrafen.bravolia.model.ControlVo
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel
import com.syrafen.bravolia.model.SerialModelChild
import com.syrafen.bravolia.utils.AppEventBus
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class MainVM(
    private val platform: Platform,
    private val eventBus: AppEventBus,
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    //----------------------------------------------动态数据
    /**
     * 功能测试数据
     */
    private val _normalPropertyDatas = MutableStateFlow(listOf<PropertyVo>())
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
            it.Id == "vfw"
        }
    }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)

    val _controlDatas = MutableStateFlow(listOf<ControlVo>())
    val controlDatas = _controlDatas.asStateFlow()

    /**
     * OTA地址
     */
    private val _otaPath = MutableStateFlow("请选择固件")
    val otaPath = _otaPath.asStateFlow()
    private var otaOffset: Int = 0
    private val DEFAULT_PACKAGE_SIZE = 240
    //-----------------------------------------------其它
    /**
     * 端口
     */
    private val _ports = MutableStateFlow(platform.getSerialPorts())
    private val ports = _ports.asStateFlow()

    /**
     * 选择的端口
     */
    private val _selectPort = MutableStateFlow(if (_ports.value.isEmpty()) "" else _ports.value[0])
    private val selectPort = _selectPort.asStateFlow()

    /**
     * 波特率
     */
    private val _baudRates = MutableStateFlow(listOf(4800, 9600, 115200, 460800))
    private val baudRates = _baudRates.asStateFlow()

    /**
     * 选择的波特率
     */
    private val _selectBaudRate = MutableStateFlow(_baudRates.value[2])
    val selectBaudRate = _selectBaudRate.asStateFlow()

    /**
     * 是否打开
     */
    private val _isOpen = MutableStateFlow(false)
    private val isOpen = _isOpen.asStateFlow()

    /**
     * 心跳
     */
    private val _hb = MutableStateFlow(false)
    private val hb = _hb.asStateFlow()
    private var job: Job? = null

    private val mutex = Mutex()

    private val _saveEvent = MutableSharedFlow<Pair<Boolean, Throwable?>>()
    private val saveEvent = _saveEvent.asSharedFlow()

    /**
     * One buffered slot with DROP_OLDEST lets tryEmit always succeed, even from the non-suspending
     * exception handler.
     */
    private val _hintEvent = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val hintEvent = _hintEvent.asSharedFlow()

    private val _progress = MutableStateFlow(false)
    val progress = _progress.asStateFlow()

    private val _otaEvent = MutableSharedFlow<Boolean>()
    private val otaEvent = _otaEvent.asSharedFlow()

    private val json = Json {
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

    private val defaultJsonName = "default"

    private val defaultExtension = ".json"

    // 属性机型
    private val _models = MutableStateFlow(emptyList<SerialModelWrapper>())

    private val models = _models.map { it.map { it.model.modelName } }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val mockModelWrapper =
        SerialModelWrapper(
            SerialModel(
                "mock",
                SerialModelChild("mock", emptyList()),
                SerialModelChild("mock", emptyList()),
                SerialModelChild("mock", emptyList()),
                SerialModelChild("mock", emptyList()),
                SerialModelChild("mock", emptyList())
            ),
            "mock"
        )

    private val _forceChange = MutableStateFlow("")

    private val _pos = MutableStateFlow(-1)
    /**
     * Re-emits whenever the selected index, the model list or _forceChange changes; _forceChange
     * carries no data and only forces a re-run. Each run for a valid index also calls
     * modelToStateFlow, so these flows are refreshed as a side effect.
     */
    private val _current = combine(_pos, _models, _forceChange) { index, models, _ ->
        Logger.e("_current changed")
        // An unset index (-1) or one past the end of the list yields the mock wrapper rather than
        // throwing.
        if (index == -1) return@combine mockModelWrapper
        if (index >= models.size) return@combine mockModelWrapper
        val target = models[index]

        modelToStateFlow(target.model)
        target
    }

    /**
     * Eager stateIn keeps _current collected from creation, which is what makes the
     * modelToStateFlow side effect run at all.
     */
    private val modelInfo = _current.map {
        SerialModelInfo(
            it.name,
            it.product,
            it.isDirty
        )
    }.stateIn(scope, SharingStarted.Eagerly, SerialModelInfo("", "", true))

    /**
     * Loading runs on IO; a failure is caught by the handler, logged and shown as a hint instead
     * of crashing the scope.
     */
    init {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            Logger.i("加载默认模型失败：${throwable} ${throwable.message}")
            _hintEvent.tryEmit("加载默认模型失败：${throwable} ${throwable.message}")
        } + Dispatchers.IO) {
            val model = loadInnerModel(defaultJsonName)
            // Replaces every model with just the default one in a new list, so the StateFlow sees
            // a changed value.
            _models.value = _models.value.toMutableList().apply { clear() }.apply {
                add(0, model)
            }
            // Set after the list, so index 0 is already in range when _current recomputes.
            _pos.value = 0

            println("MainComponent eventbus:${eventBus.hashCode()}")
        }


    }

    /**
     * Keys are matched through SerialModel's equals and hashCode.
     */
    private val handlerMap = HashMap<SerialModel, ISerialHandler>()

    private var newModelIndex = 1

    fun updateOtaPath(path: String) {
        _otaPath.value = path
    }

}
