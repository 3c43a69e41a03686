/*
 * Sends one control command over serial for the selected model. If the reply is a failure it
 * throws, so the coroutine's exception handler reports it. On success it flips the matching toggle
 * entry in the control list and emits a success hint.
 */
package com.syrafen.bravolia.component

import com.syrafen.bravolia.hexFormat
import com.syrafen.bravolia.model.ControlVo

class ControlSerialAction(private val vm: MainVM, private val controlVo: ControlVo, private val pos: Int){
    /**
     * 运行
     */
    suspend operator fun invoke() {
        // The serial handler is picked from the model at index _pos, so _pos must be a valid index
        // into _models.
        val handler = vm.getSerialHandler(vm._models.value[vm._pos.value].model)
        // A null rawValue is sent as "0".
        val controlByteDatas = handler.controlCmd(Pair(controlVo.paramId, controlVo.rawValue?:"0"))
        println("controlBytes: ${controlByteDatas.toHexString(hexFormat)}" )
        val result = vm.serialOp(controlByteDatas,handler)
        println("op: ${result.op} success:${result.isSuccess} " +" data:"+result.data)
        if (!result.isSuccess){
            throw Exception("控制失败")
        }
        val first = listOf("开机","重启","开灯","强制除霜","锁机")
        val last = listOf("关机","重启","关灯","强制除霜-关","取消锁机")
        // Only the entry at pos changes: a name at index i of one list becomes index i of the
        // other, for example rawValue "1" becomes "0". Names in neither list are kept.
        vm._controlDatas.value = vm._controlDatas.value.mapIndexed { index, s ->
            if (index == pos){
                // 控制成功后切换为相反的名称与取值，取值 "2" 保持不变
                if (first.contains(controlVo.paramName)){
                    val name = last[first.indexOf(controlVo.paramName)]
                    // A null or non-numeric value counts as 0 and so becomes "1".
                    val rawValue = if (controlVo.rawValue != "2"){(1-(controlVo.rawValue?.toIntOrNull()?:0)).toString()}else controlVo.rawValue
                    s.copy(paramName = name, rawValue = rawValue)
                }else if(last.contains(controlVo.paramName)){
                    val name = first[last.indexOf(controlVo.paramName)]
                    val rawValue = if (controlVo.rawValue != "2"){(1-(controlVo.rawValue?.toIntOrNull()?:0)).toString()}else controlVo.rawValue
                    s.copy(paramName = name, rawValue = rawValue)
                }else{
                    s
                }
            }else{
                s
            }
        }
        vm._hintEvent.emit(controlVo.paramName+"成功")
    }
}
