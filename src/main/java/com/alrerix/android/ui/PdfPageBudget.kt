/*
 * Counts pages taken against a limit; with max 3, the fourth take throws and used stays 3.
 */
package com.alrerix.android.ui

/**
 * Caps the number of pages written: [take] throws "pdf_too_long" once `max` pages are used.
 */
class PdfPageBudget(private val max: Int) {
    var used = 0
        private set

    fun take() {
        if (used >= max) throw IllegalStateException("pdf_too_long")
        used++
    }
}
