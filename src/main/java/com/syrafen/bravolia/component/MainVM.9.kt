package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.SerialModel
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.atomicMove
import io.github.vinceglb.filekit.delete
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.readString
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class MainVM {
    private val scope = CoroutineScope(Dispatchers.Default)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val defaultJsonName = "sWrapper.json"
    private val defaultExtension = ".json"
    private val _models = MutableStateFlow<List<SerialModelWrapper>>(emptyList())
    private val _forceChange = MutableStateFlow("")
    private val _pos = MutableStateFlow(0)

    fun modelSelect(pos: Int) {
        scope.launch {
            // Runs stateFlowToModel on the outgoing entry before _pos changes, because it reads
            // the old index; swapping these steps would target the new one.
            val modelWrapper = _models.value[_pos.value]
            stateFlowToModel(modelWrapper)
            _pos.value = pos
        }
    }

    fun modelReset() {
        scope.launch(Dispatchers.Main) {
            _models.value = _models.value.mapIndexed { index, model ->
                if (_pos.value != index) return@mapIndexed model
                with(model) {
                    if (inner) return@mapIndexed loadInnerModel(defaultJsonName)
                    if (path == null) return@mapIndexed model
                    val modelFile = PlatformFile(PlatformFile(path), "$name.json")
                    if (!modelFile.exists()) {
                        // With no saved file, the default content is used but the entry keeps its
                        // name and path and becomes non-inner.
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
            // A fresh random value makes observers re-emit even when the reset list equals the old
            // one.
            _forceChange.value = UUID.randomUUID().toString()
        }
    }

    /**
     * update model name
     */
    fun updateModelName(name: String) {
        scope.launch {
            stateFlowToModel(_models.value[_pos.value])
            // The old name is captured before the list is replaced, so the file can be moved from
            // "old.json" to "new.json".
            val oldName = _models.value[_pos.value].name
            _models.value = _models.value.mapIndexed { index, model ->
                if (index == _pos.value) model.copy(name = name) else model
            }
            _models.value[_pos.value].path?.let { path ->
                PlatformFile(PlatformFile(path), "$oldName$defaultExtension").atomicMove(
                    PlatformFile(PlatformFile(path), "$name$defaultExtension")
                )
            }
        }
    }
    fun deleteModel() {
        scope.launch {
            val target = _models.value.getOrNull(_pos.value)
            if (target == null) return@launch
            // Inner entries are never deleted, either from disk or from the list.
            if (target.inner) return@launch
            target.path?.let {
                PlatformFile(PlatformFile(it), "${target.name}$defaultExtension").delete(
                    false
                )
            }
            // Removes only the first entry equal to target.
            _models.value -= target
        }
    }
}
