/*
 * Sets the view state's selected id to the given string, without any check.
 */
package com.alrerix.android.ui

fun selectId(state: CaptureViewState, arg: String) { state.selectedId = arg }
