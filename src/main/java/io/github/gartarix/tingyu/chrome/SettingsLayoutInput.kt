/*
 * Renders one settings node as an editable text box whose typed text is held locally and reported
 * to the caller through a single action callback. The draft text follows node.value only while the
 * field lacks focus, so outside updates never overwrite what the user is typing. Every edit sends
 * a submit event carrying the full text. Pressing Done sends an enter event, and each gain or loss
 * of focus sends a focus event. Style values from s replace the built-in size, corner and padding
 * defaults only when they are set.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The action callback receives (id, path, number): text edits pass the new text as path with 0.0,
 * Done passes an empty path with 0.0, and focus changes pass an empty path with 1.0 or 0.0.
 */
@Composable
internal fun SettingsLayoutInput(
    node: TySettingNode,
    theme: TyPanelTheme,
    modifier: Modifier,
    s: SettingsLayoutStyle,
    action: (id: String, path: String, number: Double) -> Unit,
) {
    // Keyed on node.id, so switching to a different node resets the draft to that node's value,
    // while recompositions of the same node keep the local edit.
    var draft by remember(node.id) { mutableStateOf(node.value) }
    var focused by remember { mutableStateOf(false) }
    // Follow external value changes only while the user is not editing.
    LaunchedEffect(node.value, focused) { if (!focused) draft = node.value }
    // With s.minHeight and s.radius both 0, a single-line field gets a 44dp minimum height (88dp
    // if multiline) and 12dp corners. Padding is passed to layoutEdges only when s.padding has
    // exactly four entries; otherwise it is 12dp horizontal and 10dp vertical.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (s.minHeight > 0f) s.minHeight.dp else if (node.multiline) 88.dp else 44.dp)
            .clip(RoundedCornerShape(if (s.radius > 0f) s.radius.dp else 12.dp))
            .background(theme.card)
            .border(1.dp, theme.line, RoundedCornerShape(if (s.radius > 0f) s.radius.dp else 12.dp))
            .then(if (s.padding.size == 4) Modifier.layoutEdges(s.padding) else Modifier.padding(horizontal = 12.dp, vertical = 10.dp)),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true,
    ) {
        // The Box stacks its children, so the placeholder sits beneath the text field and shows
        // only while the draft is empty.
        if (draft.isEmpty()) {
            Text(node.placeholder, color = theme.muted, style = LocalTextStyle.current)
        }
        BasicTextField(
            value = draft,
            onValueChange = {
                draft = it
                action(TySettingEvent.submit(node.action), it, 0.0)
            },
            enabled = !node.disabled,
            singleLine = !node.multiline,
            textStyle = LocalTextStyle.current,
            visualTransformation = if (node.inputType == "password") PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                keyboardType = when (node.inputType) {
                    "number" -> KeyboardType.Decimal
                    "email" -> KeyboardType.Email
                    "password" -> KeyboardType.Password
                    "url" -> KeyboardType.Uri
                    else -> KeyboardType.Text
                },
                imeAction = if (node.multiline) ImeAction.Default else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { action("enter:" + node.action, "", 0.0) }),
            cursorBrush = SolidColor(theme.accent),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { state ->
                    if (focused != state.isFocused) {
                        // The guard sends a focus event only when the focus state actually
                        // changes. Losing focus also restarts the LaunchedEffect, which copies
                        // node.value back into the draft.
                        focused = state.isFocused
                        action("focus:" + node.action, "", if (focused) 1.0 else 0.0)
                    }
                },
        )
    }
}
