/*
 * Unchecked exception with message pdf_locked that carries a canUnlock flag.
 */
package com.alrerix.android.documents

class PdfLockedException(val canUnlock: Boolean) : RuntimeException("pdf_locked")
