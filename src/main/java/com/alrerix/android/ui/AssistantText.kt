package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.alrerix.android.R

/** Resolves [value]'s string resource. */
@Composable
fun a(value: A): String = stringResource(value.res)

/** Starter questions for a meeting. */
@Composable
fun meetingAsks(): List<QuickPrompt> = listOf(
    QuickPrompt(
        id = "meeting-summary",
        icon = "summarize",
        title = stringResource(R.string.assistant_meeting_summary),
        prompt = stringResource(R.string.assistant_meeting_summary_prompt),
    ),
    QuickPrompt(
        id = "meeting-agreed",
        icon = "handshake",
        title = stringResource(R.string.assistant_meeting_agreed),
        prompt = stringResource(R.string.assistant_meeting_agreed_prompt),
    ),
    QuickPrompt(
        id = "meeting-open",
        icon = "help",
        title = stringResource(R.string.assistant_meeting_open),
        prompt = stringResource(R.string.assistant_meeting_open_prompt),
    ),
)
