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
        key = "meeting-summary",
        icon = "summarize",
        label = stringResource(R.string.assistant_meeting_summary),
        prompt = stringResource(R.string.assistant_meeting_summary_prompt),
    ),
    QuickPrompt(
        key = "meeting-agreed",
        icon = "handshake",
        label = stringResource(R.string.assistant_meeting_agreed),
        prompt = stringResource(R.string.assistant_meeting_agreed_prompt),
    ),
    QuickPrompt(
        key = "meeting-open",
        icon = "help",
        label = stringResource(R.string.assistant_meeting_open),
        prompt = stringResource(R.string.assistant_meeting_open_prompt),
    ),
)
