/*
 * Fixed upper bounds that document readers check counts and lengths against while reading.
 */
package com.alrerix.android.documents

/** Ceilings on grids, slides and text read from documents. */
internal object TableLimits {
    const val COLUMNS = 256
    const val ROWS = 5_000
    const val SHARED_STRINGS = 500_000
    const val TEXT_CHARS = 20_000_000
    const val SLIDES = 500
    const val SLIDE_CHARS = 2_000_000
    const val MAX_COLUMN_INDEX = 16_383
}
