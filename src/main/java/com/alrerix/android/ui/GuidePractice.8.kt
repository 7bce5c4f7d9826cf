/*
 * Two Compose lessons let the user practise bubble actions against a mock email stage. Each lesson
 * builds its step texts and keeps progress in the object from rememberPractice. It also holds a
 * nullable FanPage state for the open fan page, and hands both to PracticeLayout together with a
 * StageMail and a BubbleScript. BubbleScript callbacks check the picked value and the current step
 * before they pass a step, then close the fan by setting the page back to null. The fan helper
 * wraps FanModel so every lesson offers BUBBLE_LANGUAGES.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.BUBBLE_LANGUAGES
import com.alrerix.android.overlay.FanModel
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.languageLabel

/** A fan handed to the bubble script. */
private fun fan(
    page: FanPage,
    prompt: String? = null,
    prompts: List<String>? = null,
    output: String? = null,
) = FanModel(
    page = page,
    activePrompt = prompt,
    prompts = prompts,
    output = output,
    languages = BUBBLE_LANGUAGES,
    false,
)

/** Lesson for picking an output language in the bubble. */
@Composable
fun OutputLanguagePractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    // The language the user must pick: it goes into the second step text and the done text, and
    // onDraft compares picks against it.
    val language = otherLanguage()
    val phrase = stringResource(R.string.guide_out_phrase)
    val steps = listOf(
        stringResource(R.string.guide_out_step_hold),
        stringResource(R.string.guide_out_step_pick, languageLabel(language)),
        stringResource(R.string.guide_say_step, phrase),
        stringResource(R.string.guide_take_finish),
    )

    // steps.size tells rememberPractice how many steps the lesson has, which is four here.
    val practice = rememberPractice(GuideScene.OutputLanguage, steps.size, done, practiced)
    // Null means no fan page is open; BubbleScript reads this state through open and changes it
    // through onPage.
    var page by remember { mutableStateOf<FanPage?>(null) }

    PracticeLayout(
        title = stringResource(R.string.guide_out_title),
        body = stringResource(R.string.guide_out_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_out_done, inSentence(language)),
        where = stringResource(R.string.guide_out_where),
    ) {
        // The translated result is shown only once the practice is done.
        StageMail(
            to = stringResource(R.string.guide_out_to),
            subject = stringResource(R.string.guide_out_subject),
        ) {
            if (practice.done) {
                // Any language other than "en" shows the Spanish result text.
                Typed(
                    stringResource(
                        if (language == "en") R.string.guide_out_result_en
                        else R.string.guide_out_result_es,
                    ),
                )
            }
        }

        // Reading page once into a local gives the fan model and BubbleScript the same value
        // within one composition.
        val open = page
        // This is remembered so the same lambda instance reaches BubbleScript on every
        // recomposition.
        val setPage = remember { { newPage: FanPage? -> page = newPage } }
        // The fan carries language as its output only once practice.at exceeds 1. So at = 2 shows
        // it, while at = 1 shows no output.
        BubbleScript(
            practice = practice,
            page = open,
            onPage = setPage,
            phrase = phrase,
            0,
            2,
            fan = fan(open ?: FanPage.ACTIONS, output = language.takeIf { practice.at > 1 }),
            onOutput = remember(practice) {
                {
                    // Only the "output" entry reacts. It opens the OUTPUT page and passes step 0,
                    // and unlike onDraft it makes no check on the current step.
                    if (it == "output") {
                        page = FanPage.OUTPUT
                        practice.pass(0)
                    }
                }
            },
            onDraft = remember(language, practice) {
                {
                    // A pick of any other language, or a pick made while step 1 is not current, is
                    // ignored.
                    if (it == language && practice.on(1)) {
                        practice.pass(1)
                        // Resetting page to null closes the fan once the right language is picked.
                        page = null
                    }
                }
            },
        )
    }
}

/** Lesson for saving a prompt and switching to it. */
@Composable
fun PromptPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    // Palette colours for the prompt name's text and border.
    val palette = LocalNotesPalette.current
    val name = stringResource(R.string.guide_prompt_name)
    val phrase = stringResource(R.string.guide_prompt_phrase)
    val steps = listOf(
        stringResource(R.string.guide_prompt_step_save, name),
        stringResource(R.string.guide_prompt_step_pick, name),
        stringResource(R.string.guide_say_step, phrase),
        stringResource(R.string.guide_take_finish),
    )

    val practice = rememberPractice(GuideScene.Prompt, steps.size, done, practiced)
    var page by remember { mutableStateOf<FanPage?>(null) }

    // Same layout as the output lesson, but the stage is a reply mail that holds the phrase and
    // the saved prompt name.
    PracticeLayout(
        title = stringResource(R.string.guide_prompt_title),
        body = stringResource(R.string.guide_prompt_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_prompt_done),
        where = stringResource(R.string.guide_prompt_where),
    ) {
        StageMail(
            to = stringResource(R.string.guide_reply_to),
            subject = stringResource(R.string.guide_reply_subject),
        ) {
            SelectionContainer {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The phrase to dictate sits above the prompt name in a selectable column.
                    Typed(phrase)
                    // The prompt name loses its border once the practice is done.
                    Text(
                        name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = palette.ink2,
                        modifier = Modifier.fillMaxWidth().then(
                            if (practice.done) Modifier
                            else Modifier
                                .border(1.dp, palette.rule, RoundedCornerShape(12.dp))
                                .padding(14.dp)
                        ),
                    )
                }
            }
        }

        val open = page
        // The fan marks name as the active prompt only once practice.at exceeds 1. No callback in
        // this function passes step 0.
        BubbleScript(
            practice = practice,
            page = open,
            onPage = { page = it },
            phrase = phrase,
            fan = fan(
                open ?: FanPage.ACTIONS,
                prompt = name.takeIf { practice.at > 1 },
            ),
            onPrompt = remember(name, practice) {
                {
                    // A pick counts only when it equals name while step 1 is current. It then
                    // passes that step and closes the fan.
                    if (it == name && practice.on(1)) {
                        practice.pass(1)
                        page = null
                    }
                }
            },
        )
    }
}
