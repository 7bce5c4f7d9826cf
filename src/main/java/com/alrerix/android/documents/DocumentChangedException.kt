package com.alrerix.android.documents

/** The saved version no longer matches what the editor opened. */
class DocumentChangedException : RuntimeException("document_changed")
