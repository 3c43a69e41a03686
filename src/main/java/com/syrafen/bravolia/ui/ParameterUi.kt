/*
 * Renders the parameter page for the current model. A toolbar holds the model select, the model
 * operations and reset. Category tabs pick which MainVM list one table shows, buttons read or
 * write that category or all of them, and a second table shows system info. Table edits go back
 * through updateConfigSetValue or updateSystemInfoSetValue, and device reads and writes start only
 * from button clicks. Hint and save events are collected into one remembered pair that drives the
 * toast, and the edit and delete dialogs open from local flags.
 */
package com.syrafen.bravolia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import bravolia.shared.generated.resources.Res
import bravolia.shared.generated.resources.common_icon_add
import bravolia.shared.generated.resources.common_icon_delete
import bravolia.shared.generated.resources.common_icon_download
import bravolia.shared.generated.resources.common_icon_edit
import bravolia.shared.generated.resources.common_icon_save
import bravolia.shared.generated.resources.common_icon_upload
import com.syrafen.bravolia.ParamCategory
import com.syrafen.bravolia.component.ParamSettingComponent
import com.syrafen.bravolia.theme.ts_blue69ff_20sp_28sp_weight600
import com.syrafen.bravolia.theme.ts_gray3033__14sp_22sp_weight400
import com.syrafen.bravolia.utils.whiteBorder
import com.syrafen.bravolia.widget.ConfirmView
import com.syrafen.bravolia.widget.CustomToast
import com.syrafen.bravolia.widget.DropdownMenu
import com.syrafen.bravolia.widget.EditView
import com.syrafen.bravolia.widget.LoadingView
import com.syrafen.bravolia.widget.ParameterTable
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.dialogs.compose.rememberFileSaverLauncher
import org.jetbrains.compose.resources.painterResource

// 表格标题与列宽比例
private val headers = listOf(
    "参数" to 0.7f,
    "参数名称" to 2.0f,
    "当前值" to 1.8f,
    "原值" to 1.0f,
    "范围" to 1.8f
)

/**
 * Builds the page from MainVM flows exposed by the component. The only local state is the
 * category, the dialog flags and the toast pair.
 */
@Composable
fun ParameterUi(component: ParamSettingComponent) {
    val vm = component.mainVm
    val models by vm.models.collectAsState()
    val modelInfo by vm.modelInfo.collectAsState()
    val normalDatas by vm.normalPropertyDatas.collectAsState()
    val configDatas by vm.configPropertyDatas.collectAsState()
    val defrostDatas by vm.defrostPropertyDatas.collectAsState()
    val alarmDatas by vm.alarmPropertyDatas.collectAsState()
    val systemDatas by vm.systemInfoPropertyDatas.collectAsState()
    val showProgress by vm.progress.collectAsState()
    // The pair is (visible, text), as CustomToast reads it below. Both collectors get this same
    // holder, so whichever event comes last sets the toast.
    val hintData = remember { mutableStateOf(false to "") }
    // Each collect runs in its own effect, so neither depends on the other one finishing.
    LaunchedEffect(Unit) { vm.hintEvent.collect(ParameterUiHintCollector(hintData)) }
    LaunchedEffect(Unit) { vm.saveEvent.collect(ParameterUiSaveCollector(hintData)) }
    // Remembered locally, so the chosen category falls back to F_CLASS whenever this page is
    // composed anew.
    var category by remember { mutableStateOf(ParamCategory.F_CLASS) }
    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Keyed on vm, so the delete handler is rebuilt only if the view model instance changes.
    val deleteModel = remember(vm) { ParameterUiDeleteModel(vm) }
    // The picker only offers json files. A cancelled dialog gives null, which skips the import.
    val importLauncher = rememberFilePickerLauncher(type = FileKitType.File(listOf("json"))) { file ->
        file?.let { vm.importModel(it) }
    }
    // A cancelled save dialog gives null, so nothing is written.
    val exportLauncher = rememberFileSaverLauncher(FileKitDialogSettings.createDefault()) { file -> file?.let { vm.saveModel(it) } }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        // 模型操作
        Row(
            modifier = Modifier.fillMaxWidth().whiteBorder().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("配置模型", style = ts_blue69ff_20sp_28sp_weight600)
            // The picked name is mapped back to its index with indexOf. If two models share a
            // name, the first one's index is used.
            DropdownMenu(models, modelInfo.name) { vm.modelSelect(models.indexOf(it)) }
            Spacer(modifier = Modifier.weight(1f))
            // The entry order of ModelOp sets the order of the buttons.
            ModelOp.entries.forEach { op ->
                ModelOpButton(op) {
                    when (op) {
                        ModelOp.Edit -> showEditDialog = true
                        ModelOp.New -> vm.newModel()
                        ModelOp.Delete -> showDeleteDialog = true
                        ModelOp.Import -> importLauncher.launch()
                        ModelOp.Export -> exportLauncher.launch(modelInfo.name, "json")
                        // 没有保存路径的模型按导出处理
                        ModelOp.Save -> modelInfo.path?.let {
                            vm.saveModel(PlatformFile(PlatformFile(it), "${modelInfo.name}.json"))
                        } ?: exportLauncher.launch(modelInfo.name, "json")
                    }
                }
            }
            // Reset is a separate text button, outside the ModelOp set.
            TextButton("重置") { vm.modelReset() }
        }
        // 参数分类
        Row(modifier = Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clicking a tab only changes which list feeds the table below; it reads nothing from
            // the device.
            ParamCategory.entries.forEach {
                TabText(it.label, it == category, ts_gray3033__14sp_22sp_weight400) { category = it }
            }
        }
        // The when is exhaustive over the four categories. System info is not among them and has
        // its own table.
        ParameterTable(
            headers,
            when (category) {
                ParamCategory.F_CLASS -> normalDatas
                ParamCategory.C_CLASS -> configDatas
                ParamCategory.D_CLASS -> defrostDatas
                ParamCategory.A_CLASS -> alarmDatas
            },
            onValueChange = { id, value -> vm.updateConfigSetValue(id, value) }
        )
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Uses the text after the first space in the label, so a label "A B" gives the button
            // 读取B. A label without a space is used whole.
            TextButton("读取${category.label.substringAfter(" ")}") { vm.readTCSingleParams(category) }
            TextButton("下发${category.label.substringAfter(" ")}") { vm.setTcSingleParams(category) }
            // The two "all" buttons ignore the selected category.
            TextButton("读取全部参数") { vm.readTCParams() }
            TextButton("下发全部参数") { vm.setTCParams() }
        }
        // 系统信息
        Text("系统信息", modifier = Modifier.padding(top = 24.dp, bottom = 8.dp), style = ts_blue69ff_20sp_28sp_weight600)
        // Uses the same column layout, but edits go to the system-info setter, not the config
        // setter.
        ParameterTable(headers, systemDatas, onValueChange = { id, value -> vm.updateSystemInfoSetValue(id, value) })
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton("读取系统信息") { vm.readSystemParams() }
            TextButton("下发系统信息") { vm.setSystemParams() }
        }
    }
    // The dialogs sit outside the scrolling Column, so scrolling does not move them. Each handler
    // clears its flag before calling the view model.
    EditView(showEditDialog, name = modelInfo.name, onCancel = { showEditDialog = false }, onConfirm = {
        showEditDialog = false
        vm.updateModelName(it)
    })
    // Confirming runs the delete handler built above for vm.
    ConfirmView(showDeleteDialog, name = "确认删除 ${modelInfo.name}？", onCancel = { showDeleteDialog = false }, onConfirm = {
        showDeleteDialog = false
        deleteModel()
    })
    // The dismiss callback does nothing, so visibility comes only from the pair's first value.
    CustomToast(hintData.value.second, hintData.value.first, {})
    // Shown while MainVM's progress flag is true.
    LoadingView(showProgress)
}

/**
 * 模型操作按钮：图标 + 文字
 */
@Composable
private fun ModelOpButton(op: ModelOp, onClick: () -> Unit) {
    // Exhaustive over ModelOp, so a new entry fails to compile until it gets an icon and a label.
    // Import uses the download icon and Export the upload icon.
    val (icon, text) = when (op) {
        ModelOp.Edit -> Res.drawable.common_icon_edit to "编辑"
        ModelOp.New -> Res.drawable.common_icon_add to "新建"
        ModelOp.Delete -> Res.drawable.common_icon_delete to "删除"
        ModelOp.Import -> Res.drawable.common_icon_download to "导入"
        ModelOp.Export -> Res.drawable.common_icon_upload to "导出"
        ModelOp.Save -> Res.drawable.common_icon_save to "保存"
    }
    Row(
        modifier = Modifier.whiteBorder().clickable { onClick() }.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp))
        Text(text, modifier = Modifier.padding(start = 4.dp), style = ts_gray3033__14sp_22sp_weight400)
    }
}
