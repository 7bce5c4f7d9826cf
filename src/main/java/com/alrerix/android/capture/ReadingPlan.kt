/*
 * Immutable value holding an operation id, a piece count and a start.
 */
package com.alrerix.android.capture

data class ReadingPlan(val operationId: String, val pieces: Int, val start: Int)
