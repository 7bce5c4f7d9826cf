package com.alrerix.android.ui

/** Period filter: span in days counted back from now; ALL has no limit. */
enum class JobPeriod(val days: Int) { ALL(0), TODAY(1), WEEK(7), MONTH(31) }
