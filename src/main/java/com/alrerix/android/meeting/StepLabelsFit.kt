package com.alrerix.android.meeting

// The text size chosen for the step labels, and whether they fit on a single line at it.
internal data class StepLabelsFit(val size: Int, val oneLine: Boolean)
