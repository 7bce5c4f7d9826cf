/*
 * Exposes the current TechLog lines to UI code as a list.
 */
package com.alrerix.android.ui

import com.alrerix.android.diagnostics.TechLog

fun techLogLines(): List<TechLog.Line> = TechLog.lines()
