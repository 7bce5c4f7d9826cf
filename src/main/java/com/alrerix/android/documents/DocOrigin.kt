package com.alrerix.android.documents

/** Where the bytes came from. */
enum class DocOrigin { SHARE, OPEN_WITH, PHONE, FOLDER, COMPARE, DRIVE }
