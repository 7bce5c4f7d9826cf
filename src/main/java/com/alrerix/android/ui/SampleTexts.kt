package com.alrerix.android.ui

// Everything user-facing in the sample note.
internal data class SampleTexts(
    val title: String,
    val intro: String,
    val summaryLabel: String,
    val summary: String,
    val stepsLabel: String,
    val steps: List<String>,
    val fileName: String,
    val speakers: List<String>,
    val turns: List<String>,
)
