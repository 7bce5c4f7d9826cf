/*
 * Renders live meeting text as a column of finished turns followed by an in-progress line, and
 * keeps the screen on while a flag is active. RoomTextLines sends every turn and the current line
 * through roomTextShown to choose between original and translated text. rememberScreenWakeLock
 * reaches the window through findActivity, which walks the context chain.
 */
package com.alrerix.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.repeatsLastTurn

@Composable
private fun RoomTextLines(
    now: com.alrerix.android.meeting.MeetingTextNow,
    translationOn: Boolean,
) {
    val palette = LocalNotesPalette.current
    Column(
        modifier = Modifier.testTag("meeting-room-text"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each turn gets a mic icon when it is the user's own speech and a groups icon otherwise,
        // then its main text, an optional original and its time.
        now.turns.forEach { turn ->
            val text = roomTextShown(now, turn.text, turn.translated)
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                Symbol(
                    if (turn.mine) "mic" else "groups",
                    17,
                    palette.ter,
                )
                Column {
                    NText(text, 15, lineHeight = 23.25f)
                    // The main line already uses the translation whenever a target is set, even
                    // with translationOn false. This smaller original line appears only when
                    // translationOn is also true and a translation exists.
                    if (now.target != null && translationOn && !turn.translated.isNullOrBlank()) {
                        NText(turn.text, 13, palette.ter)
                    }
                    NText(
                        turn.at,
                        11,
                        palette.ter,
                        maxLines = 1,
                        wrap = true,
                    )
                }
            }
        }
        // The in-progress line is drawn only when it is non-blank and repeatsLastTurn returns
        // false for it against the turns.
        if (now.line.isNotBlank() && !repeatsLastTurn(now.turns, now.line)) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                Symbol("graphic_eq", 17, palette.ter)
                NText(
                    roomTextShown(now, now.line, now.lineTranslated),
                    15,
                    palette.ter,
                    lineHeight = 23.25f,
                )
            }
        }
    }
}

// Shows the translation when a target language is set and a non-blank translation exists.
private fun roomTextShown(
    now: com.alrerix.android.meeting.MeetingTextNow,
    text: String,
    translated: String?,
): String {
    return if (now.target != null && !translated.isNullOrBlank()) {
        translated
    } else {
        text
    }
}

@Composable
fun rememberScreenWakeLock(active: Boolean) {
    val context = LocalContext.current
    // Keyed on active and context, so any change disposes the previous effect before the new one
    // runs.
    DisposableEffect(active, context) {
        val window = context.findActivity()?.window
        if (active) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            // Uses the captured active value, so the flag is cleared only by the effect instance
            // that added it.
            if (active) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found. It returns null otherwise,
 * and then no flag is touched.
 */
private fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
