/*
 * Renders a parameter table with Compose: a shaded header row whose labels and weights come from
 * the caller, then one 54dp row per PropertyVo. Each row shows the code, a name that reveals its
 * description in a tooltip, an editor chosen by dataType, the current value with its own tooltip,
 * and the range text. Edits leave through one callback that receives the row's paramId and the new
 * text. Row cells use fixed weights 0.7, 2, 1.8, 1 and 1.8, so headers must carry the same weights
 * in the same order for the columns to line up, as the preview does.
 */
package com.syrafen.bravolia.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.bravolia.model.PropertyVo
import com.syrafen.bravolia.theme.Gray_F5F8
import com.syrafen.bravolia.utils.whiteBorder

/**
 * Weight splits the row width in proportion to the sum of all weights, and the 12dp padding sits
 * inside that share; with the row total of 7.3, a 0.7 cell gets 0.7/7.3 of the width.
 */
@Composable
fun RowScope.TableText(text: String, weight: Float) {
    Text(
        text = text,
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 12.dp),
        color = Color(0xFF333333),
        fontSize = 14.sp
    )
}

/**
 * Fills whatever width its parent gives it, since inside a TooltipBox there is no RowScope; the
 * enclosing weighted Box sets the column width and the body does not read weight.
 */
@Composable
fun TipTableText(text: String, weight: Float) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        color = Color(0xFF333333),
        fontSize = 14.sp
    )
}


/**
 * Builds sample rows so the table renders in the IDE preview.
 */
@Preview
@Composable
private fun TestTable() {
    // 表格标题与列宽比例
    val headers = listOf(
        "参数" to 0.7f,
        "参数名称" to 2.0f,
        "当前值" to 1.8f,
        "原值" to 1.0f,
        "范围" to 1.8f
    )
    // 表格数据
    val lists = listOf(
        listOf("St", "设定温度(℃)", "4", "4", "r1 ~ r2"),
        listOf("rd", "回差(℃)", "3", "3", "0 ~ 19"),
        listOf("r1", "最小温度设定值(℃)", "-50", "-50", "-50 ~ r2"),
        listOf("r2", "最大温度设定值(℃)", "90", "90", "r1 ~ 200"),
        listOf("rE", "节能模式上调温度(℃)", "5", "5", "0 ~ 10")
    )
    // Column 0 feeds id, paramId and paramName, column 2 becomes the current displayValue and
    // column 3 the displaySetValue shown in the editor; even indexes 0, 2, 4 get "temperature" and
    // odd ones "uint8", so both keyboard branches are exercised.
    val data = lists.mapIndexed {i,it ->
        PropertyVo(
            id = it[0],
            paramId = it[0],
            paramName = it[0],
            description = it[1],
            displaySetValue = it[3],
            displayValue = it[2],
            dataType = if(i%2==0) "temperature" else "uint8",
            rangeDisplay = it[4]
        )
    }
    ParameterTable(headers, data)
}


/**
 * With the empty defaults only the header row and border render. When onValueChange is null the
 * editors still show, but their changes invoke nothing; enable is passed straight to the editors.
 */
@Composable
fun ParameterTable(
    headers: List<Pair<String, Float>> = emptyList(),
    data: List<PropertyVo> = emptyList(),
    onValueChange: ((paramsId: String, newValue: String) -> Unit)? = null,
    enable: Boolean = true
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .whiteBorder(),
    ) {
        // 表头
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(Gray_F5F8), // 表头背景色
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each Pair is destructured into label text and its column weight.
            headers.forEach { (header, weight) ->
                TableText( text = header, weight = weight)
            }
        }

        // 表格内容
        data.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .border(0.5.dp, Color(0xFFE5E5E5)), // 行边框
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 参数
                TableText( text = item.paramId, weight = 0.7f)

                // Name column; tapping the name opens a tooltip with the description, and a null
                // description yields an empty tooltip.
                Box(Modifier.weight(2f)) {
                    // Position provider and state are remembered inside each row, so every row
                    // owns its own tooltip.
                    val positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider()
                    val tooltipState = rememberTooltipState()
                    // 点击参数名称，显示描述
                    TooltipBox(
                        positionProvider = positionProvider,
                        state = tooltipState,
                        tooltip = {
                            PlainTooltip(containerColor = Color.White, contentColor = Color.Black) {
                                Text(text = item.description ?: "")
                            }

                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        TipTableText(text = item.paramName, weight = 2f)
                    }
                }

                Box(modifier = Modifier.weight(1.8f).padding(horizontal = 8.dp)) {
                   // Picks the editor by dataType string; values outside the listed cases fall to
                   // else.
                   when(item.dataType){
                       "enum8"->{
                           // Dropdown of item.enumList with the set value selected. The lambda is
                           // remembered keyed on onValueChange and item, so it stays the same
                           // object across recompositions until either changes.
                           WhiteBorderMenu(
                               item.displaySetValue ?: "", item.enumList,
                               onValueChange = remember(onValueChange,item) {
                                   { v: String ->
                                       onValueChange?.invoke(item.paramId, v)
                                   }
                               }, modifier = Modifier, enable = enable)
                       }
                       "temperature"->{
                           // Temperature values use the Number keyboard.
                           WhiteBorderTextField(
                               item.displaySetValue ?: "",
                               onValueChange = remember(onValueChange,item) {
                                   { v: String ->
                                       onValueChange?.invoke(item.paramId, v)
                                   }
                               }, readOnly = false, enable = enable,
                               keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                           )
                       }
                       "int16","uint8"->{
                           // int16 and uint8 use the Decimal keyboard, unlike temperature.
                           WhiteBorderTextField(
                               item.displaySetValue ?: "",
                               onValueChange = remember(onValueChange,item) {
                                   { v: String ->
                                       onValueChange?.invoke(item.paramId, v)
                                   }
                               }, readOnly = false, enable = enable,
                               keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                           )
                       }
                       else ->{
                           // No onValueChange is passed here, so edits in this cell never reach
                           // the table's callback.
                           WhiteBorderTextField(
                               item.displaySetValue ?: "",
                               enable = enable,
                               keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                           )
                       }
                   }
                }

                // Current-value column is the narrowest at weight 1, so the tooltip shows the full
                // value when the cell text is cut off.
                Box(modifier = Modifier.weight(1f)) {
                    val positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider()
                    val tooltipState = rememberTooltipState()
                    // 点击当前值，显示完整的当前值
                    TooltipBox(
                        positionProvider = positionProvider,
                        state = tooltipState,
                        tooltip = {
                            val text = item.displayValue ?: ""
                            if(text.isNotEmpty()){
                                // The tooltip is drawn only for non-empty text; a null or empty
                                // displayValue gives an empty tooltip slot.
                                PlainTooltip(containerColor = Color.White, contentColor = Color.Black) {
                                    Text(text = text)
                                }
                            }

                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        TipTableText(text = item.displayValue ?: "", weight = 1f)
                    }
                }

                // A null rangeDisplay shows as blank text in the last column.
                TableText(text = item.rangeDisplay ?: "", weight = 1.8f)
            }
        }
    }

}
