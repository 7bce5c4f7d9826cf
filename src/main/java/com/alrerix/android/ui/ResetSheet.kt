/*
 * Closes any open capture sheet by setting the view state's sheet to None.
 */
package com.alrerix.android.ui

fun resetSheet(state: CaptureViewState) { state.sheet = CaptureSheet.None }
