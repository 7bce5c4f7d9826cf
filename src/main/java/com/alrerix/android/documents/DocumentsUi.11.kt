/*
 * Shows a half-height sheet for unlocking a password document. The input text, the show-password
 * toggle and the unlock-enabled flag are kept in remembered state and passed, with the callbacks,
 * to PasswordSheetContent. OutlineButton is a bordered, rounded tap target with a one-line label.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText

@Composable
fun PasswordSheet(
    sheet: DocSheet.Password,
    onUnlock: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // The states are passed as MutableState objects, so PasswordSheetContent can both read and
    // change them. They survive recomposition and reset once the sheet leaves composition.
    val passwordInput = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    // Starts true, so unlocking is allowed as soon as the sheet opens.
    val unlockEnabled = remember { mutableStateOf(true) }

    HalfSheet(null, onDismiss) {
        PasswordSheetContent(onUnlock, sheet, palette, passwordInput, showPassword, unlockEnabled)
    }
}

@Composable
private fun OutlineButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .background(palette.raised)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line keeps the label within the fixed 48dp height.
        NText(label, size = 14, maxLines = 1)
    }
}
