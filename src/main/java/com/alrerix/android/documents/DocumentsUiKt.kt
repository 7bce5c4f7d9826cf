/*
 * Builds the password-entry content for a locked document's sheet in Compose. The typed password,
 * the reveal toggle and the remember choice live in MutableState objects owned by the caller, so
 * they survive recomposition and only the caller decides when to reset them. The scrolling column
 * holds the heading, the field, the error line and the remember switch. The unlock button sits
 * after it, and pressing it hands the current password and remember flag to onUnlock. Two flags on
 * DocSheet.Password pick the heading text (replacing) and turn on the red border and error line
 * (wrong).
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.TouchIcon

// Content of the password half-sheet: password field with reveal toggle,
// "remember it" switch and the unlock button.
@Composable
internal fun ColumnScope.passwordSheetContent(
    onUnlock: (String, Boolean) -> Unit,
    sheet: DocSheet.Password,
    p: NotesPalette,
    pwdState: MutableState<String>,
    revealState: MutableState<Boolean>,
    rememberState: MutableState<Boolean>,
) {
    // Delegating with `by` sends every read and write straight to the caller's state, so an edit
    // here recomposes this content and is also what the caller sees.
    var pwd by pwdState
    var reveal by revealState
    var remember_ by rememberState
    // With weight(1f, fill = false) this column takes at most the height left in the parent
    // ColumnScope without being stretched to fill it, so the CaptureCta after it keeps its own
    // room. verticalScroll lets the contents scroll when that height is too small.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        SheetLead(
            icon = "lock",
            title = if (sheet.replacing) tr("Cambiar la contraseña guardada", "Change the saved password")
            else tr("Este documento tiene contraseña", "This document has a password"),
        )
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label is reused as the field's content description because BasicTextField draws
            // no label of its own, so this is what accessibility services announce.
            val label = tr("Contraseña", "Password")
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.card)
                    .background(p.primary.copy(alpha = 0.1f))
                    .padding(4.dp),
            ) {
                // BasicTextField has no built-in look, so decorationBox draws the 48dp rounded
                // field. inner() is the real text input, and it sits in a weighted Box so the
                // 44-size reveal icon keeps its place on the right. The border uses p.err while
                // sheet.wrong is set.
                BasicTextField(
                    value = pwd,
                    onValueChange = { pwd = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("document-password")
                        .semantics { contentDescription = label },
                    textStyle = TextStyle(color = p.text, fontSize = 16.sp, letterSpacing = 4.sp),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                    visualTransformation = if (reveal) VisualTransformation.None else PasswordVisualTransformation(),
                    cursorBrush = SolidColor(p.primary),
                    decorationBox = { inner ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(p.raised)
                                .border(1.5.dp, if (sheet.wrong) p.err else p.primary, RoundedCornerShape(12.dp))
                                .padding(start = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.weight(1f)) {
                                inner()
                            }
                            // Tapping flips reveal, which swaps the icon and its description and
                            // switches visualTransformation between masked and plain text. Only
                            // the display changes; pwd keeps the same characters either way.
                            TouchIcon(
                                if (reveal) "visibility_off" else "visibility",
                                if (reveal) tr("Ocultar la contraseña", "Hide the password")
                                else tr("Mostrar la contraseña", "Show the password"),
                                size = 44,
                                onClick = { reveal = !reveal },
                            )
                        }
                    },
                )
            }
            // The error line follows sheet.wrong, not local state, so it stays visible while the
            // user retypes until the caller supplies a different sheet.
            if (sheet.wrong) {
                NText(
                    tr("La contraseña no es correcta.", "The password is not correct."),
                    13, color = p.err,
                )
            }
            // The whole row is clickable with at least a 48dp touch target, and it toggles the
            // same remember_ state as the switch, so tapping the text and tapping the switch act
            // alike.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { remember_ = !remember_ },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NText(
                    tr("Recordarla en este teléfono", "Remember it on this phone"),
                    14,
                    modifier = Modifier.weight(1f),
                )
                LibrarySwitch(checked = remember_, onCheckedChange = { remember_ = it }, compact = false)
            }
            NText(
                tr(
                    "Se guarda cifrada en este teléfono. Olvídala o cámbiala en Más.",
                    "Saved encrypted on this phone. Forget or change it in More.",
                ),
                12, color = p.ter,
            )
        }
    }
    // The button is enabled only while pwd is non-empty, so it never sends an empty password. It
    // reads the values at click time: typing "abc" with the switch on calls onUnlock("abc", true),
    // and nothing here clears them afterwards.
    CaptureCta(label = tr("Desbloquear", "Unlock"), command = "", enabled = pwd.isNotEmpty(),
        action = { onUnlock(pwd, remember_) })
}
