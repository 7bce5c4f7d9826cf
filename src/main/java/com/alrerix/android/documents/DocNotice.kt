package com.alrerix.android.documents

/** Inline notice, with an optional action. */
data class DocNotice(val text: String, val action: String? = null, val error: Boolean = false, val run: (() -> Unit)? = null)
