package com.alrerix.android.documents

/** Why a document was refused; the message is a short code such as entry_too_large. */
internal class UnsafeDocumentException(message: String) : RuntimeException(message)
