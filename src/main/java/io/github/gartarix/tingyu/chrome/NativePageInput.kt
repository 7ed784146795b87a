package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single-line search-style field for a page section; every edit is reported to action as
 * (section.action, text, composing flag).
 */
@Composable
fun NativePageInput(
    section: NativePageSection,
    action: (String, String, Double) -> Unit,
    search: Boolean = false,
    focusRequester: FocusRequester? = null,
    autoFocus: Boolean = false,
    bare: Boolean = false,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    passive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Keyed on section.id, so switching sections resets the draft; value changes within one
    // section are handled by the effect below.
    var draft by remember(section.id) { mutableStateOf(TextFieldValue(section.value)) }
    var focused by remember { mutableStateOf(false) }
    val localFocus = LocalFocusManager.current

    // Reruns only when autoFocus changes; waiting one frame lets the focusRequester attach, and
    // runCatching absorbs the failure if it is still unattached or null.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            // 等首帧完成后再请求焦点
            withFrameNanos { }
            runCatching { focusRequester?.requestFocus() }
        }
    }
    // Upstream value overwrites the draft only while unfocused, so echoes of the user's own typing
    // never reset the cursor or composition.
    LaunchedEffect(section.value, focused) {
        if (!focused && draft.text != section.value) draft = TextFieldValue(section.value)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (bare || search) 46.dp else 40.dp)
            .then(
                if (bare) Modifier
                else Modifier
                    .background(LocalInterfacePalette.current.subtle, RoundedCornerShape(if (search) 999.dp else 14.dp))
                    .border(
                        1.dp,
                        if (focused) LocalInterfacePalette.current.focus else LocalInterfacePalette.current.inputBorder,
                        RoundedCornerShape(if (search) 999.dp else 14.dp),
                    )
            )
            .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PageIcon("search", pageMuted, Modifier.size(17.dp))
        // The third argument is 1.0 while an IME composition is active, else 0.0; Search sends to
        // section.submit, or section.action if submit is blank, then clears focus so the draft can
        // resync.
        BasicTextField(
            value = draft,
            onValueChange = {
                draft = it
                action(section.action, it.text, if (it.composition != null) 1.0 else 0.0)
            },
            modifier = Modifier
                .weight(1f)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged {
                    // Drives both the border colour and the resync effect above.
                    focused = it.isFocused
                    onFocusChanged?.invoke(it.isFocused)
                },
            singleLine = true,
            enabled = !passive,
            readOnly = false,
            textStyle = TextStyle(color = pageInk, fontSize = 14.sp, lineHeight = 20.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                action(section.submit.ifBlank { section.action }, draft.text, 0.0)
                localFocus.clearFocus()
            }),
            cursorBrush = SolidColor(pageAccent),
            decorationBox = { inner ->
                if (draft.text.isBlank()) {
                    Text(section.placeholder, color = pageMuted, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1)
                }
                inner()
            },
        )
        // Whitespace-only text hides the placeholder and still shows the clear button.
        if (draft.text.isNotEmpty()) {
            // Clearing reports through section.action, not submit.
            ChromeButton("清空", size = 36.dp, onClick = {
                draft = TextFieldValue("")
                action(section.action, "", 0.0)
            }) {
                PageIcon("close", pageMuted, Modifier.size(16.dp))
            }
        }
        if (trailing != null) {
            trailing()
        }
    }
}
