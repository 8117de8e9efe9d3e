/*
 * Underlined form field and check box for the skin. HbField stacks label, a row of input and
 * trailing slot, an underline and a note; it owns one MutableInteractionSource that it passes into
 * the private HbInput, so the BasicTextField's focus drives the underline's colour and thickness.
 * HbCheckbox keeps no state and draws whatever checked value its caller passes.
 */
package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Underlined form field: [label] above, the input with its [placeholder] and an optional
 * [trailing] affordance, then [error] (accent) or else [hint] (ink3) below. The underline is ink
 * while focused and accent with an error; a disabled field shows its text in ink3.
 * [minLines] above 1 makes it a multi-line field.
 */
@Composable
fun HbField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String = "",
    error: String? = null,
    hint: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    minLines: Int = 1,
) {
    val c = Hb.colors
    // Remembered so focus tracking survives recomposition; BasicTextField emits its focus
    // interactions into this source.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(Modifier.fillMaxWidth()) {
        if (label != null) {
            Text(label, color = c.ink2, style = Hb.type.fieldLabel)
            Spacer(Modifier.height(8.dp))
        }
        // heightIn sets only a minimum, so a multi-line field grows past HbDimens.input while a
        // single line is held at least that tall.
        Row(Modifier.fillMaxWidth().heightIn(min = HbDimens.input), verticalAlignment = Alignment.CenterVertically) {
            // Only the colour of Hb.type.input varies, ink when enabled and ink3 when not;
            // weight(1f) leaves trailing exactly its own width.
            HbInput(
                value, onValueChange, placeholder, Modifier.weight(1f).padding(vertical = 10.dp),
                Hb.type.input.copy(color = if (enabled) c.ink else c.ink3),
                enabled, keyboardOptions, visualTransformation, minLines, interaction,
            )
            trailing?.invoke()
        }
        // Error outranks focus: a focused field with an error keeps the accent underline.
        val line = when {
            error != null -> c.accent
            focused -> c.ink
            else -> c.ruleStrong
        }
        // Either highlighted state thickens the line to 1.5dp, so gaining or losing focus changes
        // the field's height by 0.5dp.
        Box(Modifier.fillMaxWidth().height(if (error != null || focused) 1.5.dp else 1.dp).background(line))
        // An error hides the hint: error = "Required" with any hint shows only "Required" in
        // accent; with both null neither text nor spacer is drawn.
        val note = error ?: hint
        if (note != null) {
            Spacer(Modifier.height(6.dp))
            // The colour is decided from error again because note alone doesn't tell which of the
            // two it came from.
            Text(note, color = if (error != null) c.accent else c.ink3, style = Hb.type.fieldError)
        }
    }
}

/** The bare input of both fields, with its placeholder in ink3 and an accent cursor. */
@Composable
private fun HbInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier,
    style: TextStyle,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    visualTransformation: VisualTransformation,
    minLines: Int,
    interaction: MutableInteractionSource,
) {
    // singleLine follows minLines: 1 keeps the field to one line, while minLines = 3 turns
    // singleLine off so text wraps and the field starts three lines tall.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        singleLine = minLines <= 1,
        minLines = minLines,
        visualTransformation = visualTransformation,
        interactionSource = interaction,
        cursorBrush = SolidColor(Hb.colors.accent),
        decorationBox = { inner ->
            Box {
                // The placeholder is a plain Text drawn only while value is empty, so
                // visualTransformation such as password masking never applies to it; its style
                // colour is cleared and ink3 set instead.
                if (value.isEmpty()) Text(placeholder, color = Hb.colors.ink3, style = style.copy(color = Color.Unspecified))
                // inner() draws the editable text and cursor; coming later in the Box, it sits
                // above the placeholder.
                inner()
            }
        },
    )
}

/** Square check box: ink with a paper check when [checked], an empty ruleStrong square otherwise. */
@Composable
fun HbCheckbox(checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = Hb.colors
    val shape = RoundedCornerShape(HbDimens.rXs)
    // toggleable passes the negated checked to onChange; the box flips only once the caller feeds
    // the new value back, and Role.Checkbox exposes that state to accessibility.
    Box(
        Modifier
            .size(16.dp)
            .clip(shape)
            .background(if (checked) c.ink else Color.Transparent)
            .border(1.dp, if (checked) c.ink else c.ruleStrong, shape)
            .toggleable(
                value = checked,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Checkbox,
                onValueChange = onChange,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(Icons.Default.Check, null, Modifier.size(12.dp), c.paper)
    }
}
