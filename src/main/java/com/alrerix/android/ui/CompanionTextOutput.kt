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
