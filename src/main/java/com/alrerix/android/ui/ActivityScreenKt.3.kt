/*
 * Shows a centred confirmation half sheet for one job action, driven by the shared ActivityState
 * fields sheet, under and confirm. Confirming hands the job and action to ActivityActions and then
 * clears every sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The ConfirmSheet composable shows a half sheet asking the user to confirm a job action
// and resets the sheet state when it is dismissed.
@Composable
private fun ConfirmSheet(
    job: ActivityJob,
    action: JobAction,
    state: ActivityState,
    actions: ActivityActions,
) {
    val p = LocalNotesPalette.current
    // Clears all three fields together, so neither the underlying sheet nor the pending
    // confirmation reappears later.
    val close = {
        state.sheet = ActivitySheet.None
        state.under = ActivitySheet.None
        state.confirm = null
    }
    // Returns to the sheet that was open underneath the confirmation
    val back = {
        state.sheet = state.under
        state.under = ActivitySheet.None
        state.confirm = null
    }
    val repeat = action == JobAction.REPEAT
    // Dismissing from outside closes everything, while the sheet's own close control steps back to
    // the sheet underneath.
    HalfSheet(onClose = back, onDismissRequest = close) {
        // Only REPEAT gets the link accent and play icon; every other action gets the destructive
        // accent and warning icon.
        val accent = if (repeat) p.link else p.destructive
        SheetHeroIcon(
            if (repeat) NotesIcons.PlayArrow else NotesIcons.Warning,
            p.warnSoft,
            p.warning,
        )
        Spacer(Modifier.height(10.dp))
        BasicText(
            action.title(),
            style = TextStyle(p.t, 18.sp, FontWeight.Bold, textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        BasicText(
            action.question(),
            style = TextStyle(
                p.ts,
                14.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            ),
        )
        Spacer(Modifier.height(12.dp))
        // The handler runs first, then all sheets close rather than returning to the underlying
        // one.
        Button(onClick = {
            actions.confirmed(job, action)
            close()
        }) { Label(action.title(), primary = false, accent = accent) }
        Spacer(Modifier.height(6.dp))
        // Keep behaves like back.
        Button(onClick = back) { Label("Keep", primary = false) }
    }
}
