package com.syrafen.bravolia.component

import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.model.SerialModel
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.absoluteFile
import io.github.vinceglb.filekit.name
import io.github.vinceglb.filekit.parent
import io.github.vinceglb.filekit.readString
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import bravolia.shared.generated.resources.Res

class MainVM {
    private lateinit var platform: Platform
    private lateinit var scope: CoroutineScope
    private lateinit var json: Json
    private lateinit var _models: MutableStateFlow<List<SerialModelWrapper>>
    private lateinit var _pos: MutableStateFlow<Int>
    private lateinit var defaultJsonName: String
    private lateinit var defaultExtension: String
    private lateinit var _normalPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private lateinit var _defrostPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private lateinit var _alarmPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private lateinit var _configPropertyDatas: MutableStateFlow<List<PropertyVo>>
    private lateinit var _systemInfoPropertyDatas: MutableStateFlow<List<PropertyVo>>


    private var newModelIndex = 0

    //新建模板
    fun newModel() {
        scope.launch {
            // The wrapper is read at _pos before the insert below. Afterwards _pos is not
            // adjusted, so it points one entry earlier in the shifted list (or at the new model
            // when it was 0). An empty list throws here.
            val currentModelWrapper = _models.value[_pos.value]
            stateFlowToModel(currentModelWrapper)

            val emptyJsonByteArray = Res.readBytes("files/${defaultJsonName}$defaultExtension")
            val emptyJson = emptyJsonByteArray.decodeToString()
            val unName = "UnName-$newModelIndex"
            val newModel = json.decodeFromString<SerialModel>(emptyJson)
            val newModelWrapper = SerialModelWrapper(
                model = newModel,
                name = unName,
                path = platform.downloadPath.absolutePath(),
                buildIn = false
            )
            // The counter advances only after the template has decoded, so names run UnName-0,
            // UnName-1 and so on, and a failed decode does not use up a number.
            newModelIndex++
            val currentModels = _models.value
            // A new list is assigned instead of mutating in place, so the StateFlow sees an
            // unequal value and emits.
            _models.value = currentModels.toMutableList().apply {
                add(0, newModelWrapper)
            }
        }

    }


    private lateinit var _saveEvent: MutableSharedFlow<Pair<Boolean, Throwable?>>

    fun saveModel(file: PlatformFile) {
        // The handler is not a suspend function, hence tryEmit instead of emit for the failure
        // event.
        scope.launch(
            CoroutineExceptionHandler { _, throwable ->
                _saveEvent.tryEmit(Pair(false, throwable))
            }) {
            withContext(Dispatchers.IO) {
                saveModelOnIo(file)
            }
            // Reached only if the IO step did not throw, so success and failure are never both
            // emitted for one save.
            _saveEvent.emit(Pair(true, null))
            println(file.absolutePath())
        }


    }

    fun importModel(file: PlatformFile) {
        scope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            println("Import model error: ${throwable.message}")
        }) {
            val wrapper = _models.value[_pos.value]
            stateFlowToModel(wrapper)
            val jsonString = file.readString()
            val model = json.decodeFromString<SerialModel>(jsonString)
            // replace strips every occurrence of the extension, not just a trailing one: with
            // ".json", "a.json.json" becomes "a".
            val nameFormSystemInfo: String = file.name.replace(defaultExtension, "")
            val modelWrapper =
                SerialModelWrapper(
                    model,
                    nameFormSystemInfo,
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
        if (_systemInfoPropertyDatas.value.map { it.paramId }.contains(code))
            _systemInfoPropertyDatas.value = _systemInfoPropertyDatas.value.map {
                // The arguments are positional, so reordering PropertyVo's constructor changes
                // which fields receive value.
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
        // A code may exist in several lists. Each list is checked and updated on its own, with no
        // early return.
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

    private fun handleDisplayToDefaultValue(vo: PropertyVo): String {
        // Only "temperature" uses the display value. Every other type, known or not, falls back to
        // the raw value.
        return when (vo.dataType) {
            "string" -> vo.rawSetValue
            "enum8" -> vo.rawSetValue
            "int16" -> vo.rawSetValue
            "uint8" -> vo.rawSetValue
            "temperature" -> vo.displaySetValue
            else -> vo.rawSetValue

        }

    }
}
