/*
 * Shows a product picker where the user chooses a series, then a model within that series, and
 * then presses a button to open configuration. ProductionUi collects the series list from the
 * component, holds back the first draw until a short delay has passed, and turns the chosen
 * indices into a component update plus a model-name callback. ProductionScreen keeps the selected
 * series and model indices as local Compose state, seeded from the isSelected flags in the data.
 * It redraws the cards and chips from those indices, and the cards and chips take their selected
 * look from the screen. mockData and the preview render the screen without a component.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrafen.bravolia.component.ProductionComponent
import com.syrafen.bravolia.model.ProductionModelVo
import com.syrafen.bravolia.model.ProductionSerialVo

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.painterResource

import bravolia.shared.generated.resources.Res
import bravolia.shared.generated.resources.logo

/**
 * Connects the component to the stateless screen. The screen reports only indices, and this
 * function turns them into a selection update on the component and a model name for onEnter.
 */
@Composable
fun ProductionUi(
    component: ProductionComponent,
    onEnter: ((String) -> Unit)? = null
) {
    // Recomposes whenever the component's serialVos flow emits a new list.
    val serialList by component.serialVos.collectAsState()
    // Starts false, so the first composition draws nothing.
    var showUi by remember { mutableStateOf(false) }
    // With a Unit key this runs once each time ProductionUi enters composition. It waits 10 ms,
    // then sets showUi so the screen appears on a later frame.
    LaunchedEffect(Unit) {
        delay(10)
        showUi = true
    }
    if (showUi) {
        // updateSelectInfo runs before onEnter is called. The name is looked up in the serialList
        // of the current composition, using the same indices the screen reported.
        ProductionScreen(
            serialList = serialList,
            onEnterConfig = { serialIndex, modelIndex ->
                component.updateSelectInfo(serialIndex, modelIndex)
                onEnter?.invoke(serialList[serialIndex].modelList[modelIndex].name)
            }
        )
    }

}

/**
 * Keeps the selected series and model as indices into serialList and the current series'
 * modelList, and reports them together through onEnterConfig.
 */
@Composable
fun ProductionScreen(
    serialList: List<ProductionSerialVo>,
    onEnterConfig: ((Int, Int) -> Unit)? = null
) {
    // The seed is the first series flagged isSelected, or 0 if none is flagged. Flags [false,
    // true, false] give 1. The remember has no key, so later changes to the flags do not move the
    // selection.
    var selectedSerialIndex by remember {
        mutableStateOf(serialList.indexOfFirst { it.isSelected }.takeIf { it >= 0 } ?: 0)
    }
    // An empty list gives index 0, getOrNull returns null, and the screen draws nothing at all.
    val currentSerial = serialList.getOrNull(selectedSerialIndex) ?: return
    // Keyed on selectedSerialIndex, so choosing another series creates new state, seeded from that
    // series' own model flags. The same first-flagged-or-0 rule applies.
    var selectedModelIndex by remember(selectedSerialIndex) {
        mutableStateOf(
            currentSerial.modelList.indexOfFirst { it.isSelected }.takeIf { it >= 0 } ?: 0)
    }
    // Full-screen gradient backdrop behind the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        AppColors.PrimaryLight, AppColors.BgPage
                    )
                )
            ), contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 20.dp)
        ) {
            // The header banner sits on top and the body below it takes the rest of the height.
            Column(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.linearGradient(
                                listOf(
                                    AppColors.Primary, Color(0xFF6B8AF9)
                                )
                            )
                        )
                        .padding(horizontal = 40.dp, vertical = 32.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(Res.drawable.logo),
                            contentDescription = null,
                            modifier = Modifier.size(42.dp),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            Text(
                                text = "示例智能温控设置工具",
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "Example Intelligent Thermostat Configuration Tool · V2.0.0",
                                color = Color.White.copy(
                                    alpha = 0.85f
                                ),
                                fontSize = 13.sp
                            )
                        }

                    }
                }
                // weight(1f) gives the body all the column height the header leaves over.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 40.dp, vertical = 32.dp)
                        .weight(1f)
                ) {
                    Text(
                        text = "① 选择产品系列",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = AppColors.TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each series card compares its own index with selectedSerialIndex, so
                        // exactly one card looks selected.
                        serialList.forEachIndexed { index, serial ->
                            val isSelected = index == selectedSerialIndex
                            val title = serial.name
                            val desc = serial.desc ?: ""
                            // With three or more series the cards split the row width equally
                            // through weight. With one or two series each card takes 30% of the
                            // width it is offered, instead of stretching.
                            SeriesCardItem(
                                title = title,
                                desc = desc,
                                isSelected = isSelected,
                                modifier = if (serialList.size >= 3) Modifier.weight(1f) else Modifier.fillMaxWidth(
                                    0.3f
                                ),
                                onClick = {
                                    selectedSerialIndex = index
                                    selectedModelIndex = 0
                                }
                            )
                        }
                    }
                    Text(
                        text = "② 选择设备型号",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = AppColors.TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // FlowRow wraps the chips onto new lines when the models do not fit in one
                    // row. The 8 dp gap applies both across and between rows.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 28.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        currentSerial.modelList.forEachIndexed { index, model ->
                            val isSelected = index == selectedModelIndex
                            // desc may be null here, and ModelChipItem then shows only the name.
                            ModelChipItem(model.name, model.desc, isSelected, onClick = {
                                selectedModelIndex = index
                            }
                            )
                        }
                    }
                    // With no model at selectedModelIndex in the current series the press does
                    // nothing. Only the indices are reported, and the caller resolves the model name.
                    Button(
                        onClick = {
                            currentSerial.modelList.getOrNull(selectedModelIndex) ?: return@Button
                            onEnterConfig?.invoke(selectedSerialIndex, selectedModelIndex)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.Primary)
                    ) {
                        Text(
                            "进入配置界面 →",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Centred hint under the button, placed with the column's horizontal
                    // alignment.
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "串口连接设置将在进入后于右上角配置",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = AppColors.TextTertiary,
                        fontSize = 12.sp
                    )
                }
            }


        }

    }
}

/**
 * Draws one series card. The caller's modifier comes first so its weight or width applies to the
 * whole card.
 */
@Composable
fun SeriesCardItem(
    title: String,
    desc: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Only the border and background change with selection. The text colours stay the same.
    val borderColor = if (isSelected) AppColors.Primary else AppColors.Border
    val backgroundColor = if (isSelected) AppColors.PrimaryLight else Color.Transparent
    // clip comes before border, background and clickable, so the fill and ripple follow the
    // rounded corners. clickable comes before padding, so the padded area also reacts to taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(2.dp, borderColor, RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Every series card shows the same thermometer emoji, whatever the series is.
        Text("🌡️", modifier = Modifier.padding(bottom = 8.dp), fontSize = 28.sp)
        Text(
            text = title,
            color = AppColors.TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(
            modifier = Modifier.height(4.dp),
        )
        Text(
            text = desc,
            color = AppColors.TextTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws one model chip. Selection inverts its colours: a Primary fill with white text when
 * selected, and a white fill with primary text otherwise.
 */
@Composable
fun ModelChipItem(
    code: String,
    desc: String?,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val backgroundColor = if (isSelected) AppColors.Primary else Color.White
    val textColor = if (isSelected) Color.White else AppColors.TextPrimary
    val borderColor = if (isSelected) AppColors.Primary else AppColors.Border
    Row(
        modifier = windowChipModifier(
            backgroundColor, borderColor, onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = code, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium
        )
        // A null or empty desc hides both the spacer and the "· desc" text, leaving just the code.
        if (!desc.isNullOrEmpty()) {
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "· $desc",
                color = if (isSelected) Color.White.copy(
                    alpha = 0.8f
                ) else AppColors.TextTertiary,
                fontSize = 11.sp
            )
        }
    }
}


@Composable
fun windowChipModifier(
    backgroundColor: Color,
    borderColor: Color,
    onClick: () -> Unit
): Modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(backgroundColor)
    .border(1.dp, borderColor, RoundedCornerShape(6.dp)).clickable(onClick = onClick)
    .padding(horizontal = 16.dp, vertical = 8.dp)


/**
 * Builds one series with three models, where the series and the first model are flagged
 * isSelected. The preview therefore opens with series 0 and model 0 selected.
 */
private fun mockData(): List<ProductionSerialVo> {
    return listOf(
        ProductionSerialVo(
            modelList = listOf(
                ProductionModelVo(name = "TMC-100", desc = "单系统基础型", isSelected = true),
                ProductionModelVo(name = "TMC-200", desc = "双系统扩展型"),
                ProductionModelVo(
                    name = "TMC-300",
                    desc = "4G联网型",
                ),
            ),
            name = "TMC 冷链温控系列",
            desc = "单/双系统压缩机温控",
            isSelected = true,
        ),
    )
}

/**
 * Renders at 800 by 600 dp with no onEnterConfig, so pressing the button passes the model check
 * and then calls nothing.
 */
@Preview(widthDp = 800, heightDp = 600)
@Composable
private fun TestProductionScreen() {
    val datas = mockData()
    ProductionScreen(datas)
}
