/*
 * Builds a Compose screen for device control and firmware OTA upgrade. ControlUi reads the view
 * model's control list, OTA path, version and progress flows as state, and collects its hint and
 * OTA events into local state holders. After a 50 ms delay it renders ControlScreen with the
 * toast, confirm dialog, loading view and OTA result view layered on top. ControlScreen stacks
 * SystemControl, SystemOTA and a factory-reset button, and sends taps back up through nullable
 * callbacks. Picking a .bin file writes its path into the view model, and the new path flows back
 * down to SystemOTA, where it enables the upgrade button.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.bravolia.Platform
import com.syrafen.bravolia.component.ControlComponent
import com.syrafen.bravolia.model.ControlVo
import com.syrafen.bravolia.theme.Blue_69FF
import com.syrafen.bravolia.theme.Blue_Half_69FF
import com.syrafen.bravolia.theme.Green_BF1D
import com.syrafen.bravolia.theme.Purple_61F2
import com.syrafen.bravolia.theme.Red_4839
import com.syrafen.bravolia.theme.ts_blue69ff_20sp_28sp_weight600
import com.syrafen.bravolia.theme.ts_gray3033__16sp_24sp_weight400
import com.syrafen.bravolia.theme.Yellow_9130
import com.syrafen.bravolia.utils.colorBorder
import com.syrafen.bravolia.utils.whiteBorder
import com.syrafen.bravolia.widget.ConfirmView
import com.syrafen.bravolia.widget.CustomToast
import com.syrafen.bravolia.widget.LoadingView
import com.syrafen.bravolia.widget.OTAView
import com.syrafen.bravolia.widget.WhiteBorderTextField
import io.github.vinceglb.filekit.absolutePath
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import bravolia.shared.generated.resources.Res
import bravolia.shared.generated.resources.compose_multiplatform
import bravolia.shared.generated.resources.common_icon_upload
import bravolia.shared.generated.resources.common_icon_on_off
import bravolia.shared.generated.resources.common_icon_restart
import bravolia.shared.generated.resources.common_icon_light_on_off
import bravolia.shared.generated.resources.common_icon_forced_defrost
import bravolia.shared.generated.resources.common_icon_lock

/**
 * Connects ControlComponent's view model to the stateless ControlScreen. Every user action is
 * routed to a view-model method, except that reset first goes through a confirmation dialog.
 */
@Composable
fun ControlUi(component: ControlComponent) {
    val controls by component.mainVm.controlDatas.collectAsState()
    val otaPath by component.mainVm.otaPath.collectAsState()
    val version by component.mainVm.version.collectAsState()
    val platform = koinInject<Platform>()
    val downloadPath by lazy { platform.getDownloadPath() }
    // The picker offers only files with a bin extension and opens in the platform's download
    // directory. A cancelled pick returns null and leaves the current path untouched. Otherwise
    // the file's absolute path is handed to updateOtaPath, which feeds the otaPath flow collected
    // above.
    val otaFileLauncher = rememberFilePickerLauncher(
        type = FileKitType.File(listOf("bin")),
        directory = downloadPath,
        onResult = { file -> if (file == null) return@rememberFilePickerLauncher else component.mainVm.updateOtaPath(file.absolutePath()) }
    )
    var showConfirmDialog by remember { mutableStateOf(false) }
    // Holds the dialog text together with the action to run on confirm. The initial resetToFactory
    // reference is only a starting value; onReset overwrites both parts before it opens the
    // dialog.
    var confirmContent by remember { mutableStateOf("" to component.mainVm::resetToFactory) }
    // Holds a Boolean and a String that are passed to CustomToast below. The state holder itself,
    // not its value, goes to the hint collector so that events can replace the pair.
    val hintData = remember { mutableStateOf(false to "") }
    // Keyed on Unit, so collection starts once when ControlUi enters composition and is cancelled
    // when it leaves, not restarted on recomposition.
    LaunchedEffect(Unit) { component.mainVm.hintEvent.collect(ControlUiHintCollector(hintData)) }
    val showProgress by component.mainVm.progress.collectAsState()
    // The first Boolean decides whether OTAView is shown; the second is passed to it as otaResult.
    val showOtaResult = remember { mutableStateOf(false to false) }
    LaunchedEffect(Unit) { component.mainVm.otaEvent.collect(ControlUiOtaCollector(showOtaResult)) }

    //界面首次显示延时50毫秒再加载数据; 读取系统一些参数
    var showUi by remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay and the parameter read happen once per entry into composition.
    // showUi is set before readSystemParams is called.
    LaunchedEffect(Unit) { delay(50); showUi = true;component.mainVm.readSystemParams(false) }
    // Nothing is drawn, overlays included, until showUi turns true. Events that arrive before then
    // still update hintData and showOtaResult, because their collectors are already running.
    if (showUi) {
        // A null version is shown as "-". The reset lambda loads the confirm prompt and the
        // resetToFactory action into confirmContent, then raises the dialog, so no reset happens
        // without a confirmation.
        ControlScreen(
            controls,
            version?.displayValue ?: "-",
            { pos, data -> component.mainVm.control(pos, data) },
            otaPath,
            { otaFileLauncher.launch() },
            { component.mainVm.doOta() },
            { confirmContent = "确认恢复出厂设置？" to component.mainVm::resetToFactory; showConfirmDialog = true })
        //提示
        CustomToast(hintData.value.second,hintData.value.first,{})
        // On confirm, the dialog is hidden first and then the stored action runs. Both OTAView
        // buttons only clear the visibility flag and keep the last result value.
        ConfirmView(showConfirmDialog, name = confirmContent.first, onCancel = {showConfirmDialog = false}, onConfirm = {
            showConfirmDialog = false
            confirmContent.second.invoke()
        })
        //加载
        LoadingView(showProgress)
        //ota结果
        OTAView(showOtaResult.value.first,
            otaResult = showOtaResult.value.second,
            onCancel = { showOtaResult.value=false to showOtaResult.value.second },
            onConfirm = { showOtaResult.value=false to showOtaResult.value.second })
    }
}

/**
 * Stateless layout. Its defaults are an empty list, "-" and the firmware placeholder text, with
 * null callbacks, so it can be previewed without a view model; a tap on a null callback does
 * nothing.
 */
@Composable
fun ControlScreen(
    controlDatas: List<ControlVo> = listOf(),
    version: String = "-",
    onControl: ((Int, ControlVo) -> Unit)? = null,
    otaPath: String = "请选择固件",
    onBrowser: (() -> Unit)? = null,
    onOta:(() -> Unit)? = null,
    onReset: (() -> Unit)? = null
){
    Column(modifier = Modifier.padding(24.dp).fillMaxSize()) {
        SystemControl(modifier = Modifier.fillMaxWidth().whiteBorder().background(Color.White), datas = controlDatas, onControl = onControl)
        Spacer(modifier = Modifier.height(24.dp))
        SystemOTA(modifier = Modifier.fillMaxWidth().whiteBorder().background(Color.White), otaPath = otaPath, version = version, onBrowser = onBrowser, onOta = onOta)
        Spacer(modifier = Modifier.height(24.dp))
        // Calls onReset only. In ControlUi that opens the confirmation dialog rather than
        // resetting the device.
        Button(
            onClick = { onReset?.invoke() },
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Red_4839)
        ) {
            Text("恢复出厂设置", fontSize = 13.sp, color = Color.White)
        }
    }
}

/**
 * Shows the current version, the chosen firmware path, a browse control and the upgrade button.
 * svgMock swaps the upload icon for a preview resource.
 */
@Composable
fun SystemOTA(
    modifier: Modifier = Modifier,
    otaPath: String = "请选择固件",
    version: String = "-",
    onBrowser: (() -> Unit)? = null,
    onOta: (() -> Unit)? = null,
    svgMock: Boolean = false
) {
    Column(modifier = modifier.padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("OTA升级", style = ts_blue69ff_20sp_28sp_weight600)
            VersionTag(version, Modifier)
        }

        Spacer(Modifier.height(16.dp))
        Text("选择OTA固件", style = ts_gray3033__16sp_24sp_weight400)
        Row(
            Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Gets an empty change callback, so the path shown changes only when otaPath changes,
            // which happens through the browse picker.
            WhiteBorderTextField(
                otaPath,
                {},
                true,
                Modifier.fillMaxHeight().weight(1f)
            )
            // A bordered clickable row used as the browse button; it does nothing if onBrowser is
            // null.
            Row(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(80.dp)
                    .height(40.dp)
                    .whiteBorder().clickable { onBrowser?.invoke() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("浏览", style = ts_gray3033__16sp_24sp_weight400)
            }
        }
        Spacer(Modifier.height(22.dp))
        // Enabled only while otaPath differs from the placeholder string "请选择固件". With the default
        // path, the button is disabled and drawn in Blue_Half_69FF.
        Button(
            onClick = { onOta?.invoke() },
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            enabled = otaPath != "请选择固件",
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(disabledContainerColor = Blue_Half_69FF)
        ) {
            Image(
                painter = painterResource(
                    if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_upload
                ),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("OTA固件升级", fontSize = 13.sp, color = Color.White)
        }
    }
}

/**
 * Lays the controls out as a grid of equal-width tiles, at most col (3) per row, each tile tinted
 * and given an icon by its position.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SystemControl(
    modifier: Modifier = Modifier,
    datas: List<ControlVo> = listOf(),
    onControl: ((Int, ControlVo) -> Unit)? = null,
    svgMock: Boolean = false
) {
    Column(modifier = modifier.padding(16.dp)) {
        Text("设备控制", style = ts_blue69ff_20sp_28sp_weight600)
        Spacer(modifier = Modifier.height(16.dp))
        val col = 3
        val nameColors = listOf(Green_BF1D, Yellow_9130, Blue_69FF, Purple_61F2, Red_4839)
        // The mock list has only two entries, but the icons are indexed modulo the list size, so
        // any number of items still maps to a valid icon.
        val icons = if (svgMock) listOf(
            Res.drawable.compose_multiplatform,
            Res.drawable.compose_multiplatform
        ) else listOf(
            Res.drawable.common_icon_on_off,
            Res.drawable.common_icon_restart,
            Res.drawable.common_icon_light_on_off,
            Res.drawable.common_icon_forced_defrost,
            Res.drawable.common_icon_lock
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            maxItemsInEachRow = col,
        ) {
            // Tile colour and icon are picked by pos modulo the list lengths. For example, pos 6
            // gets nameColors[1] (Yellow_9130) and icons[1] (common_icon_restart) when not
            // mocking. A tap passes both the index and the ControlVo to onControl.
            datas.forEachIndexed { pos, data ->
                Column(
                    modifier = Modifier
                        .height(92.dp)
                        .colorBorder(nameColors[pos % nameColors.size])
                        .clickable { onControl?.invoke(pos, data) }
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(icons[pos % icons.size]),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp)
                    )
                    // Reuses the blue title style but overrides the colour with the tile's colour
                    // and lowers the weight to 400.
                    Text(
                        text = data.paramName,
                        style = ts_blue69ff_20sp_28sp_weight600.copy(
                            color = nameColors[pos % nameColors.size],
                            fontWeight = FontWeight(400)
                        ),
                        modifier = Modifier.padding(start = 4.dp)
                    )
                }
            }
            // 用占位填满最后一行
            val left = (col - datas.size % col) % col
            // One weighted spacer per open slot in the last row. With 5 items and col 3, 5 % 3 is
            // 2, so left is 1 and one spacer is added. With 6 items, left is 0 and none are added.
            for (i in 0 until left) {
                Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(22.dp))
    }
}

/**
 * A small rounded tag that prefixes the version with "当前". Its background and text colours are
 * fixed literals here rather than theme constants.
 */
@Composable
fun VersionTag(version: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = Color(0xFFEAE8FF)
    ) {
        Text(
            "当前 $version",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color(0xFF5352ED),
            fontSize = 12.sp
        )
    }
}

/**
 * Renders SystemOTA with the mock icon and every other parameter at its default, so it shows the
 * placeholder path and a disabled button.
 */
@Preview(widthDp = 564, heightDp = 570)
@Composable
private fun TestSystemOta() {
    SystemOTA(
        modifier = Modifier.whiteBorder().fillMaxWidth(),
        svgMock = true
    )
}

/**
 * Uses five sample items, indices 0 to 4, so the preview shows a full row of three and a second
 * row of two plus one filler spacer.
 */
@Preview(widthDp = 564, heightDp = 570)
@Composable
private fun TestSystemControl() {
    SystemControl(
        modifier = Modifier.whiteBorder().fillMaxWidth(),
        datas = (0..4).map { ControlVo(it.toString(), it.toString(), "Name $it", null, "Value $it", "r") },
        svgMock = true
    )
}

/**
 * Renders ControlScreen with all its defaults: an empty control grid, version "-", and no
 * callbacks.
 */
@Composable
@Preview(widthDp = 800, heightDp = 1600)
private fun TestControlScreen() {
    ControlScreen()
}
