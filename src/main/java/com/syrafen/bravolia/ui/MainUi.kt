/*
 * Draws the main screen for one model. A top bar is bound to MainVM's port, baud-rate, open and
 * link flows. A tab row switches MainComponent's child stack, and the active child page sits
 * beside a serial log panel. The log panel gathers AppEvent.ShowMessage items from the
 * Koin-injected AppEventBus into a list remembered in this composition, and scrolls to the newest
 * line whenever the count changes. TextButton and TabText are the small clickable text styles that
 * ParameterUi reuses.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.arkivanov.decompose.extensions.compose.stack.Children
import com.arkivanov.decompose.extensions.compose.subscribeAsState
import com.syrafen.bravolia.component.MainComponent
import com.syrafen.bravolia.theme.Black_3033
import com.syrafen.bravolia.theme.Blue_69FF
import com.syrafen.bravolia.theme.Gray_8F99
import com.syrafen.bravolia.theme.Gray_F4F7
import com.syrafen.bravolia.theme.Green_BF1D
import com.syrafen.bravolia.theme.ts_blue69ff_20sp_28sp_weight600
import com.syrafen.bravolia.theme.ts_gray3033__14sp_22sp_weight400
import com.syrafen.bravolia.theme.ts_gray3033__16sp_24sp_weight400
import com.syrafen.bravolia.utils.AppEvent
import com.syrafen.bravolia.utils.AppEventBus
import com.syrafen.bravolia.utils.whiteBorder
import com.syrafen.bravolia.widget.DropdownMenu
import org.koin.compose.koinInject

/**
 * 主界面：顶部返回与串口设置，中间参数设置 / 设备控制两个页面，右侧串口收发日志
 */
@Composable
fun MainUi(component: MainComponent, onBack: () -> Unit) {
    val vm = component.mainVm
    // Each collectAsState turns a MainVM flow into Compose state, so the bar recomposes as ports,
    // the selected port, baud rates, the open flag or the link flag change.
    val ports by vm.ports.collectAsState()
    val selectPort by vm.selectPort.collectAsState()
    val baudRates by vm.baudRates.collectAsState()
    val selectBaudRate by vm.selectBaudRate.collectAsState()
    val isOpen by vm.isOpen.collectAsState()
    val hb by vm.hb.collectAsState()
    // subscribeAsState turns Decompose's Value into Compose state, so the tab highlight below
    // follows navigation done anywhere.
    val stack by component.stack.subscribeAsState()
    val eventBus = koinInject<AppEventBus>()
    // LogPlatform 发出的收发记录
    val logs = remember { mutableStateListOf<String>() }
    // Keyed on Unit, so collection starts once when MainUi enters composition and runs until it
    // leaves. The log list is remembered, so it is lost when this screen leaves composition.
    LaunchedEffect(Unit) {
        eventBus.events.collect {
            when (it) {
                is AppEvent.ShowMessage -> logs.add(it.message)
            }
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(Gray_F4F7)) {
        // 顶部栏
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp).background(Color.White).padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton("← 返回", onBack)
            Text(component.modelName, style = ts_blue69ff_20sp_28sp_weight600)
            Spacer(modifier = Modifier.weight(1f))
            Text("串口", style = ts_gray3033__16sp_24sp_weight400)
            // An empty selection shows the 请选择 placeholder instead of a blank menu.
            DropdownMenu(ports, selectPort.ifEmpty { "请选择" }) { vm.updateSelectPort(it) }
            TextButton("刷新") { vm.updatePorts() }
            Text("波特率", style = ts_gray3033__16sp_24sp_weight400)
            // The options are built from the Int list with toString, so toInt on the picked text
            // always parses back to one of those rates.
            DropdownMenu(baudRates.map { it.toString() }, selectBaudRate.toString()) { vm.updateSelectBaudRate(it.toInt()) }
            // The same call is wired to both labels; only the text depends on isOpen.
            Button(onClick = { vm.updateIsOpen() }, shape = RoundedCornerShape(6.dp)) {
                Text(if (isOpen) "关闭" else "打开")
            }
            // 通讯状态
            Box(modifier = Modifier.size(12.dp).background(if (hb) Green_BF1D else Gray_8F99, CircleShape))
            Text(if (hb) "通讯正常" else "未连接", style = ts_gray3033__14sp_22sp_weight400)
        }
        // 页面切换
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The when is exhaustive over the two child types. For example, with ControlPage
            // active only the TOOLS tab is selected. A click on PARAMS goes to the parameter page,
            // and a click on any other entry goes to control.
            MainSubpage.entries.forEach { page ->
                val selected = when (stack.active.instance) {
                    is MainComponent.MainChild.ParamSettingPage -> page == MainSubpage.PARAMS
                    is MainComponent.MainChild.ControlPage -> page == MainSubpage.TOOLS
                }
                TabText(page.title, selected, ts_gray3033__16sp_24sp_weight400) {
                    if (page == MainSubpage.PARAMS) component.goParams() else component.goControl()
                }
            }
        }
        // weight(1f) gives this row all the height left below the fixed 64 dp bar and the tab row.
        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Children(stack = component.stack, modifier = Modifier.fillMaxSize()) {
                    when (val child = it.instance) {
                        is MainComponent.MainChild.ParamSettingPage -> ParameterUi(child.component)
                        is MainComponent.MainChild.ControlPage -> ControlUi(child.component)
                    }
                }
            }
            // 串口日志
            Column(
                modifier = Modifier.width(360.dp).fillMaxHeight().padding(top = 24.dp, end = 24.dp, bottom = 24.dp)
                    .whiteBorder().padding(12.dp)
            ) {
                Text("串口日志", style = ts_gray3033__16sp_24sp_weight400)
                val listState = rememberLazyListState()
                // Keyed on the count, so each new line re-runs it. For example, after the third
                // message it scrolls to index 2. The isNotEmpty check avoids scrolling to index
                // -1.
                LaunchedEffect(logs.size) { if (logs.isNotEmpty()) listState.scrollToItem(logs.size - 1) }
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
                    // Items carry no keys, so they are identified by position, which fits a list
                    // that is only appended to.
                    items(logs) { Text(it, fontSize = 12.sp, color = Black_3033) }
                }
            }
        }
    }
}

/**
 * 白色描边的文字按钮
 */
@Composable
fun TextButton(text: String, onClick: () -> Unit) {
    // The modifier order is border, then click, then padding, so the padding lies inside both the
    // border and the click area.
    Text(
        text = text,
        modifier = Modifier.whiteBorder().clickable { onClick() }.padding(horizontal = 12.dp, vertical = 6.dp),
        style = ts_gray3033__14sp_22sp_weight400
    )
}

/**
 * 页签：选中时蓝底白字
 */
@Composable
fun TabText(text: String, selected: Boolean, style: TextStyle, onClick: () -> Unit) {
    // Only the color of the given style is replaced, so a caller's size and weight are kept. The
    // background is drawn before clickable, so the rounded fill covers the whole touch area.
    Text(
        text = text,
        modifier = Modifier
            .background(if (selected) Blue_69FF else Color.White, RoundedCornerShape(6.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        style = style.copy(color = if (selected) Color.White else Black_3033)
    )
}
