/*
 * The labelled text field of the boards sheets: one outlined input for a card value, a filter
 * bound, a goal or a search, with an optional placeholder, a hint under it and, for amounts, a
 * visual transformation that shows the raw number formatted while the stored text stays raw.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A board field labelled [label] showing [value]; every keystroke goes to [onValueChange].
 * [capitalize] starts sentences with a capital (off for searches). [placeholder] shows while the
 * field is empty, [hint] stays under it, and [amount] formats an amount field and brings up the
 * number keyboard.
 */
@Composable
fun FlowField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    capitalize: Boolean = true,
    placeholder: String? = null,
    hint: String? = null,
    amount: VisualTransformation? = null,
) {
    val palette = LocalNotesPalette.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it, color = palette.ter) } },
        supportingText = hint?.let { { Text(it, color = palette.ter) } },
        visualTransformation = amount ?: VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            keyboardType = if (amount != null) KeyboardType.Decimal else KeyboardType.Text,
        ),
    )
}
