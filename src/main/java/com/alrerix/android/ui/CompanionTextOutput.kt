package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.overlay.CompanionTextClient
import com.alrerix.android.overlay.CompanionTextResult
import com.alrerix.android.overlay.CompanionTool

/** Runs a text tool through the companion client; Correct uses the correction instruction, Ask the user's question. */
internal fun companionTextOutput(
    context: Context,
    owner: String,
    tool: TextTool,
    text: String,
    strict: Boolean,
    ask: String,
): CompanionTextResult = CompanionTextClient(context).run(
    owner,
    if (tool == TextTool.Correct) CompanionTool.CORRECT else CompanionTool.ASK,
    text,
    if (tool == TextTool.Correct) correctionInstruction(strict) else ask,
)

/**
 * The instruction for Correct: fix spelling, grammar and punctuation and keep the rest; [strict]
 * also forbids rewording anything that is not wrong.
 */
internal fun correctionInstruction(strict: Boolean): String =
    "Correct spelling, grammar and punctuation. Keep the language, meaning, tone and formatting." +
        if (strict) " Change only what is wrong and reword nothing else." else ""
