package com.syrafen.bravolia.component

import com.syrafen.bravolia.model.PropertyVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json

class MainVM {

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
        }
    }

    // ==================== 生命周期 ====================

    fun onDestroy() {
        scope.cancel()
    }

    fun handleDisplayToSetValue(vo: PropertyVo, value: String): PropertyVo {
        return when (vo.dataType) {
            // 温度：显示值乘以 10 转换为 setValue
            "temperature" -> {
                val temp = value.toFloatOrNull()
                if (temp != null) {
                    // Scales by 10 and truncates toward zero, so "23.56" becomes "235".
                    vo.copy(setValue = (temp * 10).toInt().toString(), displayValue = value)
                } else {
                    // Unparseable text is still shown but clears setValue.
                    vo.copy(setValue = null, displayValue = value)
                }
            }
            // 枚举类型：根据 code 查找 desc 作为显示值
            "enum8" -> {
                // Non-numeric input is compared as code -1.
                val enumItem = vo.enumList.find { it.code == value.toIntOrNull() ?: -1 }
                if (enumItem != null) {
                    vo.copy(setValue = value, displayValue = enumItem.desc)
                } else {
                    vo.copy(setValue = value, displayValue = value)
                }
            }
            // 其他类型：直接赋值
            else -> {
                vo.copy(setValue = value, displayValue = value)
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Once onDestroy cancels the
     * scope, nothing launched on it runs again.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
}
