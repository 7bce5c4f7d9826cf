package com.alrerix.android.documents

/**
 * What to do with a picked or dropped file.
 */
enum class DocChoice { OPEN, CONVERT, ATTACH }
