/*
 * Maps companion tools and stages to string resource ids for display, and keeps two private
 * millisecond constants of 360 and 2000. The JvmName annotation compiles these top-level members
 * into the CompanionBubbleKt facade class, so Java callers reach them there.
 */
@file:JvmName("CompanionBubbleKt")

package com.alrerix.android.overlay

import androidx.annotation.StringRes
import com.alrerix.android.R

private const val PILL_HOLD_MS = 360L

private const val DRAG_TIMEOUT_MS = 2_000L

/**
 * The when has no else branch and covers the enum, so adding a CompanionTool fails compilation
 * until the new tool gets a label.
 */
@StringRes
fun toolLabel(tool: CompanionTool): Int = when (tool) {
    CompanionTool.DICTATE -> R.string.companion_dictate
    CompanionTool.READ -> R.string.companion_read
    CompanionTool.TRANSLATE -> R.string.companion_translate
    CompanionTool.CORRECT -> R.string.companion_correct
    CompanionTool.ASK -> R.string.companion_ask
    CompanionTool.PROMPT -> R.string.companion_prompt
}

/**
 * The same exhaustiveness applies here: every new CompanionStage needs its own string before the
 * code compiles.
 */
@StringRes
fun stageLabel(stage: CompanionStage): Int = when (stage) {
    CompanionStage.IDLE -> R.string.companion_idle
    CompanionStage.LISTENING -> R.string.companion_listening
    CompanionStage.PROCESSING -> R.string.companion_processing
    CompanionStage.RESULT_READY -> R.string.companion_result_ready
    CompanionStage.INSERTED -> R.string.companion_inserted
    CompanionStage.UNSUPPORTED -> R.string.companion_unsupported
    CompanionStage.ERROR -> R.string.companion_error
    // FINISHED maps to the reading-finished string, not a general completion label.
    CompanionStage.FINISHED -> R.string.companion_reading_finished
}
