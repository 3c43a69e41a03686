/*
 * Builds bordered single-line input widgets in Compose: a plain text field, a picker over
 * SerialEnum entries, and a text field with up and down arrow icons laid over its right end. The
 * two text fields share the same whiteBorder(enable) decoration, padding and 16 sp text style.
 * They pass edits on only when a callback is supplied. The picker shows each entry's desc and
 * reports the chosen entry's code as a string.
 */
package com.syrafen.bravolia.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrafen.bravolia.model.SerialEnum
import com.syrafen.bravolia.theme.ts_gray3033__14sp_22sp_weight400
import com.syrafen.bravolia.utils.whiteBorder
import org.jetbrains.compose.resources.painterResource
import bravolia.shared.generated.resources.Res
import bravolia.shared.generated.resources.common_icon_down_arrow
import bravolia.shared.generated.resources.common_icon_up_arrow
import bravolia.shared.generated.resources.compose_multiplatform

/**
 * readOnly defaults to true, so callers must opt in to editing; with a null onValueChange, edits
 * are dropped and the caller-owned value stays as it was.
 */
@Composable
fun WhiteBorderTextField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    readOnly: Boolean = true,
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Unspecified)
) {
    // Padding follows whiteBorder(enable) in the chain, so the 10 dp by 6 dp inset sits inside the
    // bordered area. The copy forces both font size and line height to 16 sp over the base style's
    // values.
    BasicTextField(
        value = value,
        onValueChange = {
            onValueChange?.invoke(it)
        },
        modifier = modifier
            .fillMaxWidth()
            .whiteBorder(enable)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        enabled = enable,
        readOnly = readOnly,
        textStyle = ts_gray3033__14sp_22sp_weight400.copy(fontSize = 16.sp, lineHeight = 16.sp),
        keyboardOptions = keyboardOptions,
        singleLine = true
    )
}

@Composable
fun WhiteBorderMenu(
    value: String,
    menuValue: List<SerialEnum> = emptyList(),
    onValueChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enable: Boolean = true,
) {
    Row(
        modifier = modifier
            .whiteBorder(enable)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // menu is index-aligned with menuValue, so a picked desc maps back by position. For
        // example, with descs ["A", "B"], picking "B" gives index 1 and reports
        // menuValue[1].code.toString(). indexOf returns the first match, so duplicate descs all
        // resolve to the earliest entry.
        val menu = menuValue.map { it.desc }
        // Reports the code of the entry whose description was picked.
        DropdownMenu(menu, value, enable) { newValue ->
            onValueChange?.invoke(menuValue[menu.indexOf(newValue)].code.toString())
        }

    }
}

@Composable
fun WhiteBorderTextOp(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    readOnly: Boolean = true,
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Unspecified),
    svgMock: Boolean = false
) {
    // IntrinsicSize.Min sizes the Box to its content's minimum intrinsic height, which the Column
    // also uses, so the arrow stack lines up with the text field it overlays at CenterEnd.
    Box(modifier = modifier.height(IntrinsicSize.Min)){
        BasicTextField(
            value = value,
            onValueChange = {
                onValueChange?.invoke(it)
            },
            modifier = Modifier.align(Alignment.Center)
                .fillMaxWidth()
                .whiteBorder(enable)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            enabled = enable,
            readOnly = readOnly,
            textStyle = ts_gray3033__14sp_22sp_weight400.copy(fontSize = 16.sp, lineHeight = 16.sp),
            keyboardOptions = keyboardOptions,
            singleLine = true
        )
        Column(modifier = Modifier.height(IntrinsicSize.Min)
            .align(Alignment.CenterEnd),
            Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            Image(painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_up_arrow),
                contentDescription = null, modifier = Modifier.padding(end = 6.dp, top = 10.dp)
                    .size(12.dp),
                contentScale = ContentScale.FillBounds
            )
            Image(painter = painterResource(if (svgMock) Res.drawable.compose_multiplatform else Res.drawable.common_icon_down_arrow),
                contentDescription = null, modifier = Modifier.padding(end = 6.dp, bottom = 10.dp)
                    .size(12.dp),
                contentScale = ContentScale.FillBounds
            )
        }
    }

}

@Preview(heightDp = 512, widthDp = 512)
@Composable
private fun TestWhiteBorderTextOp() {
    Box(modifier = Modifier.background(Color.White)) {
        // readOnly keeps its default of true here, so the preview shows "123" and the empty
        // callback is never invoked by typing.
        WhiteBorderTextOp("123", {}, svgMock = true)
    }
}
