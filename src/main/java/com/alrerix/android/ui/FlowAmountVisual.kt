/*
 * Shows a raw numeric field value as a prefixed, locale-formatted amount while the field's stored
 * text stays unformatted; filter parses the text, formats it and pairs the result with an offset
 * mapping between raw and shown positions.
 */
package com.alrerix.android.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.text.NumberFormat
import java.util.Locale

/** Shows an amount with [prefix] in front, formatted for the user's locale with
 *  at most two fraction digits. The field itself keeps the raw number, so the
 *  mapping translates between the two; text that isn't a number is shown as is. */
class FlowAmountVisual(private val prefix: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Text that fails to parse as a decimal is passed through unchanged with identity offsets.
        val number = raw.toBigDecimalOrNull() ?: return TransformedText(text, OffsetMapping.Identity)
        // The default locale is read on every call. For example, 1234.567 in a US locale shows as
        // 1,234.57.
        val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
        formatter.maximumFractionDigits = 2
        val shown = prefix + formatter.format(number)
        // With prefix "$" and raw "1234.5", the shown text is "$1,234.5" (length 8): raw offset 2
        // maps to 3, and raw offset 6 maps to 8.
        return TransformedText(
            AnnotatedString(shown),
            object : OffsetMapping {
                // Offsets at or past the raw end map to the shown end; others
                // shift by the prefix, clamped to the shown length.
                override fun originalToTransformed(offset: Int): Int =
                    if (offset >= raw.length) shown.length
                    else minOf(shown.length, offset + prefix.length)
                // Every shown position maps back to the end of the raw text.
                override fun transformedToOriginal(offset: Int): Int = raw.length
            },
        )
    }
}
