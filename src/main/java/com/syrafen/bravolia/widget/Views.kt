/*
 * Builds the app's shared Compose widgets: three centered 500 dp dialogs (rename, confirmation,
 * OTA result), a dropdown of text values, a toast that closes on tap and a full-screen loading
 * overlay. Each dialog is shown through AnimatedCenterSheet, driven by a Boolean that the caller
 * owns. Dialogs report taps only through optional callbacks, so the caller must clear its own
 * visibility flag inside onCancel or onConfirm. The dialogs share one layout: a header row with a
 * bold title and a 32 dp close icon, a body, then a centered button row. The toast and the loading
 * overlay compose nothing when their flag is false.
 */
package com.syrafen.bravolia.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrafen.bravolia.theme.ts_gray3033__16sp_24sp_weight400
import com.syrafen.bravolia.utils.whiteBorder
import org.jetbrains.compose.resources.painterResource
import bravolia.shared.generated.resources.Res
import bravolia.shared.generated.resources.common_icon_close
import bravolia.shared.generated.resources.common_icon_down_arrow
import bravolia.shared.generated.resources.common_icon_failed
import bravolia.shared.generated.resources.common_icon_success
import bravolia.shared.generated.resources.compose_multiplatform

/**
 * Rename dialog that pre-fills an input with name, focuses it on entry and hands the edited text
 * to onConfirm. The close icon and the cancel box both call onCancel without reporting the text.
 */
@Composable
fun EditView(
    showEditDialog: Boolean,
    svgMock: Boolean = false,
    name: String = "",
    onCancel: (() -> Unit)? = null,
    onConfirm: ((String) -> Unit)? = null
) {
    // The dismiss lambda is empty, so this dialog reacts only to its own close icon and buttons,
    // through onCancel and onConfirm.
    AnimatedCenterSheet(isVisible = showEditDialog, onDismiss = {}) {
        Column(
            modifier = Modifier.width(500.dp).heightIn(min = 232.dp).background(
                Color.White, RoundedCornerShape(8.dp)
            ).padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 40.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "编辑配置名称",
                    style = ts_gray3033__16sp_24sp_weight400.copy(fontWeight = FontWeight(600))
                )
                // When svgMock is true, the close icon is replaced by the compose_multiplatform
                // drawable. The click still invokes onCancel, and a null onCancel makes the tap do
                // nothing.
                Image(
                    painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_close),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).clickable { onCancel?.invoke(); }
                )
            }
            // remember without a key keeps the first name it saw. If the caller later passes a
            // different name while this content stays in composition, the field keeps the old
            // edited text.
            var theValue by remember { mutableStateOf(name) }
            val requester = remember { FocusRequester() }
            WhiteBorderTextField(
                value = theValue,
                onValueChange = { theValue = it },
                false,
                modifier = Modifier.focusRequester(requester).padding(top = 40.dp).fillMaxWidth().height(40.dp)
            )
            // The Unit key runs this once each time the content enters composition. It runs after
            // the field carrying the requester modifier is attached, which requestFocus needs.
            LaunchedEffect(Unit) {
                requester.requestFocus()
            }
            Row(
                modifier = Modifier.padding(top = 24.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field text is passed as typed, with no trimming or empty check, so an empty
                // string can reach onConfirm.
                Button(
                    onClick = {
                        onConfirm?.invoke(theValue)
                    },
                    modifier = Modifier.width(140.dp).height(40.dp),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text(
                        text = "确认"
                    )
                }
                // The cancel action is a bordered Row rather than a Button, 156 dp wide against
                // the confirm button's 140 dp.
                Row(
                    modifier = Modifier.width(156.dp).height(40.dp).whiteBorder().clickable {
                        onCancel?.invoke()
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "取消",
                        style = ts_gray3033__16sp_24sp_weight400
                    )
                }
            }
        }
    }
}

/**
 * Confirmation dialog with the same frame as EditView, whose body is the name argument shown as
 * bold message text. It returns no value: onConfirm and onCancel just signal the choice.
 */
@Composable
fun ConfirmView(
    showConfirmDialog: Boolean,
    svgMock: Boolean = false,
    name: String = "",
    onCancel: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
) {
    AnimatedCenterSheet(isVisible = showConfirmDialog, onDismiss = {}) {
        Column(
            modifier = Modifier.width(500.dp).heightIn(min = 232.dp).background(
                Color.White, RoundedCornerShape(8.dp)
            ).padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 40.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "提示",
                    style = ts_gray3033__16sp_24sp_weight400.copy(fontWeight = FontWeight(600))
                )
                Image(
                    painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_close),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).clickable { onCancel?.invoke(); }
                )
            }
            // name is the only body content here, so an empty name leaves just the 36 dp top gap
            // above the buttons.
            Text(
                text = name,
                modifier = Modifier.padding(top = 36.dp),
                style = ts_gray3033__16sp_24sp_weight400.copy(fontWeight = FontWeight(600))
            )
            Row(
                modifier = Modifier.padding(top = 24.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = {
                        onConfirm?.invoke()
                    },
                    modifier = Modifier.width(140.dp).height(40.dp),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text(
                        text = "确认"
                    )
                }
                Row(
                    modifier = Modifier.width(156.dp).height(40.dp).whiteBorder().clickable {
                        onCancel?.invoke()
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "取消",
                        style = ts_gray3033__16sp_24sp_weight400
                    )
                }
            }
        }
    }
}

/**
 * Result dialog after an OTA attempt, where otaResult picks both the icon and the message. Only a
 * confirm button is offered; the close icon is the other way out, through onCancel.
 */
@Composable
fun OTAView(
    showOtaDialog: Boolean,
    svgMock: Boolean = false,
    otaResult: Boolean = true,
    onCancel: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null
) {
    AnimatedCenterSheet(isVisible = showOtaDialog, onDismiss = {}) {
        Column(
            modifier = Modifier.width(500.dp).heightIn(min = 232.dp).background(
                Color.White, RoundedCornerShape(8.dp)
            ).padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 40.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "提示",
                    style = ts_gray3033__16sp_24sp_weight400.copy(fontWeight = FontWeight(600))
                )
                Image(
                    painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_close),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).clickable { onCancel?.invoke(); }
                )
            }
            // svgMock is checked first, so it overrides otaResult. For example, svgMock=false with
            // otaResult=false gives common_icon_failed, while svgMock=true gives
            // compose_multiplatform either way; the text below still follows otaResult.
            Image(
                painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else if (otaResult) Res.drawable.common_icon_success else Res.drawable.common_icon_failed),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 42.dp).size(64.dp)
            )
            Text(
                text = if (otaResult) "OTA升级成功" else "OTA升级失败",
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp),
                style = ts_gray3033__16sp_24sp_weight400.copy(fontWeight = FontWeight(600))
            )
            Row(
                modifier = Modifier.padding(top = 24.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = {
                        onConfirm?.invoke()
                    },
                    modifier = Modifier.width(140.dp).height(40.dp),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text(
                        text = "确认"
                    )
                }
            }
        }
    }
}

/**
 * Shows the current value with a down arrow and opens a menu of items on tap. The expanded flag is
 * local but the selection is not: value changes only when the caller feeds the selected string
 * back in.
 */
@Composable
fun DropdownMenu(
    items: List<String>,
    value: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // 点击当前值，展开全部选项
        Row(
            modifier = Modifier.clickable(enabled = enabled) { expanded = true },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = value, style = ts_gray3033__16sp_24sp_weight400)
            Image(
                painter = painterResource(Res.drawable.common_icon_down_arrow),
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp).size(12.dp)
            )
        }
        // The fully qualified name is needed because this function is itself called DropdownMenu
        // in this package. An unqualified call would resolve to this composable instead of the
        // material3 one.
        androidx.compose.material3.DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty items list opens an empty menu. Duplicate strings appear as separate rows,
            // but onSelect cannot tell them apart because it receives only the text.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(text = item, style = ts_gray3033__16sp_24sp_weight400) },
                    onClick = {
                        expanded = false
                        onSelect(item)
                    }
                )
            }
        }
    }
}

/**
 * Centered dark message over the full screen. There is no timer here, so it stays until the caller
 * sets show to false, for example in onDismiss.
 */
@Composable
fun CustomToast(
    text: String,
    show: Boolean,
    onDismiss: () -> Unit
) {
    // 只在 show 为 true 时显示，点击提示框关闭
    if (!show) return
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = Modifier.background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                .clickable { onDismiss() }
                .padding(horizontal = 24.dp, vertical = 12.dp),
            style = ts_gray3033__16sp_24sp_weight400.copy(color = Color.White)
        )
    }
}

/**
 * Full-screen overlay with a centered spinner, composed only while show is true.
 */
@Composable
fun LoadingView(show: Boolean) {
    // 加载中遮罩，拦截点击
    if (!show) return
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickablePure { },
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}
