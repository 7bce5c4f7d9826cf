/*
 * Holds a column index and a count, with value equality from data class.
 */
package com.alrerix.android.ui

data class CalendarColumn(val column: Int, val count: Int)
