/*
 * Renders a guided practice in two phases chosen by the Practice object: while practice.on(0)
 * holds, it shows a read-only prompt form whose Save button calls practice.pass(0), and otherwise
 * a mail stage driven by BubbleScript with a fan. The fan page lives in a caller-owned
 * MutableState. The fan callbacks set it to FanPage.PROMPT, then clear it once the tag is picked
 * and practice.pass(1) runs.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.FanPage

// Content of the prompt practice layout: first the prompt form, then the mail stage with the fan.
@Composable
private fun BoxWithConstraintsScope.PromptPractice(
    practice: Practice,
    base: String,
    tag: String,
    palette: NotesPalette,
    state: MutableState<FanPage?>,
) {
    // Delegating to the caller's MutableState means every write to page below updates shared state
    // that outlives this composition, not a local variable.
    var page by state

    if (practice.on(0)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NText(stringResource(R.string.guide_prompt_new), 15, weight = FontWeight.SemiBold)
            // The name field shows tag itself, so the prompt named here is the same label the fan
            // later offers and the click handler matches.
            listOf(
                R.string.guide_prompt_field_name to tag,
                R.string.guide_prompt_field_instruction to stringResource(R.string.guide_prompt_instruction),
            ).forEach { (labelID, value) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Radius.row)
                        .background(palette.raised)
                        .border(1.dp, palette.edge, Radius.row)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    NText(stringResource(labelID), 12, color = palette.ter)
                    NText(value, 14)
                }
            }
            Box(modifier = cue(Modifier.align(Alignment.End), true, Radius.control)) {
                PrimaryButton(
                    text = stringResource(R.string.guide_prompt_save),
                    onClick = { practice.pass(0) },
                    modifier = Modifier.testTag("guide-prompt-save"),
                    minHeight = 48,
                )
            }
        }
    } else {
        StageMail(stringResource(R.string.guide_prompt_to), stringResource(R.string.guide_prompt_subject)) {
            // The result text only appears after practice.done becomes true, leaving the mail body
            // empty until then.
            if (practice.done) Typed(stringResource(R.string.guide_prompt_result))
        }
        // A null page falls back to FanPage.ACTIONS for the fan. The tag is handed over as its
        // selected entry only once practice.at exceeds 1, and null before that.
        BubbleScript(
            practice,
            page,
            { next -> page = next },
            base,
            1,
            2,
            fan(
                page ?: FanPage.ACTIONS,
                if (practice.at > 1) tag else null,
                listOf(tag),
            ),
            { id ->
                if (id == "prompt" && practice.on(1)) page = FanPage.PROMPT
            },
            { label ->
                if (label == tag && practice.on(1)) {
                    // This handler only acts while practice.on(1) holds. Clearing page afterwards
                    // sends the fan back to the ACTIONS fallback on the next composition.
                    practice.pass(1)
                    page = null
                }
            },
        )
    }
}
