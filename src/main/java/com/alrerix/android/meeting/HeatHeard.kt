/*
 * Pairs two integers, top and at, both defaulting to zero.
 */
package com.alrerix.android.meeting

data class HeatHeard(val top: Int = 0, val at: Int = 0)
