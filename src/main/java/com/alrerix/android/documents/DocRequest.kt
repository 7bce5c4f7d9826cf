package com.alrerix.android.documents

/** A pending pick. */
data class DocRequest(val pick: DocPick, val folderId: String?, val attach: Boolean = false)
