/*
 * Builds the guide's tasks practice scene. It resolves the localized prompt, three task titles,
 * three due labels and a note name, then formats them into four step strings. Those steps go to
 * PracticeLayout along with a practice object from rememberPractice. The layout's content shows
 * GuideTasks, driven by a remembered flag that starts false.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

/**
 * Clears the flag, then passes practice step 1.
 */
private fun assistantPracticePass(practice: Practice, state: MutableState<Boolean>) {
  state.value = false
  practice.pass(1)
}

/**
 * Sets the flag, then restarts practice from step 1.
 */
private fun assistantPracticeRestart(practice: Practice, state: MutableState<Boolean>) {
  state.value = true
  practice.restart(1)
}

@Composable
internal fun TasksPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
  val palette = LocalNotesPalette.current
  val prompt = stringResource(R.string.guide_task_prompt)
  val tasks = listOf(R.string.guide_task_one, R.string.guide_task_two, R.string.guide_task_three)
    .map { stringResource(it) }
  val due = listOf(R.string.guide_task_due1, R.string.guide_task_due2, R.string.guide_task_due3)
    .map { stringResource(it) }
  val note = stringResource(R.string.guide_story_plan)
  // The third step reads tasks[0], so the tasks list must stay non-empty.
  val steps = listOf(
    stringResource(R.string.guide_task_step_ask, prompt),
    stringResource(R.string.guide_accept_all_step),
    stringResource(R.string.guide_task_step_open, tasks[0]),
    stringResource(R.string.guide_task_step_link, note),
  )
  // The practice is sized from steps.size, so adding or removing a step changes its length.
  val practice = rememberPractice(GuideScene.Tasks, steps.size, done, practiced)
  val accepted = remember { mutableStateOf(false) }
  PracticeLayout(
    stringResource(R.string.guide_task_title),
    stringResource(R.string.guide_task_body),
    steps,
    practice,
    stringResource(R.string.guide_task_done),
    stringResource(R.string.guide_task_where),
  ) {
    // The flag is read inside the content lambda, so a change to it recomposes GuideTasks.
    val runTasks: Boolean = accepted.value
    GuideTasks(tasks, due, runTasks, note, palette, practice)
  }
}
