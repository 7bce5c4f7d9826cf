package com.alrerix.android.ui

// Callbacks the tour screens invoke; each one defaults to doing nothing.
class GuideActions(
    val choose: (GuideIntent) -> Unit = {},
    val next: () -> Unit = {},
    val back: () -> Unit = {},
    val leave: () -> Unit = {},
    val skipScene: () -> Unit = {},
    val pickFile: () -> Unit = {},
    val pasteLink: () -> Unit = {},
    val recordings: () -> Unit = {},
    val openNote: (String) -> Unit = {},
    val dictationLater: () -> Unit = {},
    val dictate: () -> Unit = {},
    val bubble: () -> Unit = {},
    val captureMenu: () -> Unit = {},
    val openCapture: () -> Unit = {},
    val finish: () -> Unit = {},
    val practiced: (GuideScene) -> Unit = {},
)
