package com.alrerix.android.documents

/** How a text file is encoded on disk. */
internal enum class TextEncoding { UTF8, UTF8_BOM, UTF16LE, UTF16BE }
