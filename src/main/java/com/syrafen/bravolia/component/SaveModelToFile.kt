/*
 * Writes the currently selected model, the one at index _pos, to the given file as JSON text.
 */
package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.SerialModel
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.writeString

internal suspend  infix fun MainVM.saveModelToFile(file: PlatformFile) {
    // Runs before encoding, so the model serialized below is its state after this call.
    stateFlowToModel(_models.value[_pos.value])
    val modelStr = json.encodeToString(SerialModel.serializer(), _models.value[_pos.value].model)  //序列化
    file.writeString(modelStr)
}
