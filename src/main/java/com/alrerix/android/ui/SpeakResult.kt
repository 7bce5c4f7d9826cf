package com.alrerix.android.ui

import androidx.lifecycle.viewModelScope
import com.alrerix.android.net.SpeechPlayer
import kotlinx.coroutines.launch

/// Reads the plain text of [text] aloud; playback errors are surfaced
/// as the screen error.
internal suspend fun AppViewModel.speakResult(text: String): SpeechPlayer.Result = SpeechPlayer.speak(
    ctx,
    plainNoteText(text),
    onLateFailure = { viewModelScope.launch { error = it } },
)
