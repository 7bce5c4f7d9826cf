package com.alrerix.android.documents

import java.io.File

// A file counts as text when an encoding can be detected for its bytes.
private suspend fun isTextDocument(file: File) = textEncoding(file.readBytes()) != null
