/*
 * Marks a step as done, current or still to do; file-private.
 */
package com.alrerix.android.permissions

private enum class StepState { DONE, NOW, TODO }
