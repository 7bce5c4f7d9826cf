/*
 * A toolbar entry's label and icon strings, without a click action.
 */
package com.alrerix.android.ui

internal data class ToolbarView(val label: String, val icon: String)
