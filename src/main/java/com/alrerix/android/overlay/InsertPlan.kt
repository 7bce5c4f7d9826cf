/*
 * Holds an insertion's start and end offsets with its expectedText, and is wrapped by
 * InsertDecision.Allow.
 */
package com.alrerix.android.overlay

data class InsertPlan(val start: Int, val end: Int, val expectedText: String)
