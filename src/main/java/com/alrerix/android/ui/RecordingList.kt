package com.alrerix.android.ui

import com.alrerix.android.audio.LocalRecordings

/** Locally stored recordings. */
internal fun AppViewModel.recordingList(): List<LocalRecordings.Recording> = LocalRecordings.list(ctx)
