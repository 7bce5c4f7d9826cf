package com.alrerix.android.documents

/** How a text file is encoded on disk. */
enum class TextEncoding { UTF8, UTF8_BOM, UTF16LE, UTF16BE }
